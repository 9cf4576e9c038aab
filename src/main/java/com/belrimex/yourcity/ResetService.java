package com.belrimex.yourcity;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started every day at 4:00 by the alarm of AndroidGame and DaydreamGame: flags the city for a
 * rebuild, which the game's next frame carries out, then stops.
 */
public class ResetService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Game.reset();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
