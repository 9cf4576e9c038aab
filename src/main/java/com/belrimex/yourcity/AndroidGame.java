/*
 * Runs the city scene as an Android live wallpaper and starts Game with an 8-bit-per-channel RGBA
 * GL20 surface. onCreate clears Game.FREE when the stored unlock flag is set and installs the
 * platform factory. For the unlocked build it schedules ResetService daily at 4:00, and onDestroy
 * cancels that alarm.
 */
package com.belrimex.yourcity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;
import com.belrimex.yourcity.utils.ExceptionHandler;

import java.util.Calendar;

/**
 * The live wallpaper service.
 */
public class AndroidGame extends AndroidLiveWallpaperService {

  private PendingIntent resetIntent;

  @Override
  public void onCreateApplication() {
    AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
    cfg.useAccelerometer = false;
    cfg.useCompass = false;
    cfg.useGL20 = true;
    cfg.r = 8;
    cfg.g = 8;
    cfg.b = 8;
    cfg.a = 8;
    initialize(new Game(), cfg);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // The current default handler is read before it is replaced, so ExceptionHandler receives it
    // and can chain to it.
    Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(getExternalFilesDir(null), Thread.getDefaultUncaughtExceptionHandler()));
    SharedPreferences prefs = getSharedPreferences(AndroidPreferences.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    // This only ever clears FREE; without the unlock flag, whatever value Game starts with stays.
    if(prefs.getBoolean(AndroidPreferences.UNLOCK_KEY, false))
      Game.FREE = false;
    Game.crossPlatform = new AndroidPlatformFactory(this);
    if(!Game.FREE) {
      // Schedule the reset service every day at 4am
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.HOUR_OF_DAY, 4);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      // If 4:00 today has already passed, for example at 10:30, the first trigger moves to 4:00
      // tomorrow.
      if(cal.before(Calendar.getInstance()))
        cal.add(Calendar.DATE, 1);
      AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
      Intent intent = new Intent(this, ResetService.class);
      // Request code 0 with FLAG_UPDATE_CURRENT yields a matching PendingIntent on every create,
      // so the alarm manager replaces the schedule instead of adding a second one.
      resetIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, resetIntent);
    }
  }
  
  @Override
  public void onDestroy() {
    if(!Game.FREE) {
      AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
      alarmMgr.cancel(resetIntent);
    }
    super.onDestroy();
  }
}
