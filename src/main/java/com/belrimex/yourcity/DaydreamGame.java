/*
 * Android screensaver entry point that runs the game in a non-interactive window with the
 * navigation bar hidden, on an 8-bit-per-channel RGBA GL 2.0 surface. On creation it installs an
 * ExceptionHandler that gets the app's external files directory and the previous default handler.
 * It then reads an unlock flag from private shared preferences to turn off free mode and sets the
 * Android platform factory. When not in free mode it schedules a repeating daily wake-up alarm at
 * 4:00 that starts ResetService, and it cancels that alarm on destroy.
 */
package com.belrimex.yourcity;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidDaydream;
import com.belrimex.yourcity.utils.ExceptionHandler;

import java.util.Calendar;

@TargetApi(17)
public class DaydreamGame extends AndroidDaydream {

	private PendingIntent resetIntent;

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Touch input is not used, so the screensaver is non-interactive.
		setInteractive(false);
		hideNavBar();
		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		config.useAccelerometer = false;
		config.useCompass = false;
		config.useGL20 = true;
		config.r = 8;
		config.g = 8;
		config.b = 8;
		config.a = 8;
		initialize(new Game(), config);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(
				getExternalFilesDir(null), Thread
						.getDefaultUncaughtExceptionHandler()));

		SharedPreferences preferences = getSharedPreferences(
				"yourCityPreferences", Context.MODE_PRIVATE);
		if (preferences.getBoolean("unlock", false)) {
			Game.FREE = false;
		}

		Game.crossPlatform = new AndroidPlatformFactory(this);

		if (!Game.FREE) {
			// start the ResetService at 4:00am every day
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 4);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			// If 4:00 today has already passed, the first alarm moves to tomorrow; created at
			// 9:30, it first fires at 4:00 the next day and then every 24 hours.
			if (calendar.before(Calendar.getInstance())) {
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			// Request code 0 with FLAG_UPDATE_CURRENT yields a matching PendingIntent each time,
			// so the one kept in resetIntent is what onDestroy cancels.
			resetIntent = PendingIntent.getService(this, 0, new Intent(this,
					ResetService.class), PendingIntent.FLAG_UPDATE_CURRENT);
			am.setRepeating(AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
					resetIntent);
		}
	}

	@Override
	public void onDestroy() {
		// Same condition as in onCreate, since resetIntent is only set when the alarm was
		// scheduled.
		if (!Game.FREE) {
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			am.cancel(resetIntent);
		}
		super.onDestroy();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void hideNavBar() {
		// Immersive sticky mode needs API 19; on older versions nothing is hidden, and a failure
		// is logged instead of thrown.
		if (getVersion() >= 19) {
			try {
				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			} catch (Exception e) {
				log("AndroidApplication", "Can't hide navigation bar", e);
			}
		}
	}

}
