/*
 * Supplies Android implementations to shared code, built from the Context passed in, which
 * AndroidGame sets to the wallpaper service. Each call returns a new object. Preferences read the
 * same private file that AndroidGame checks for the unlock flag.
 */
package com.belrimex.yourcity;

import android.app.ActivityManager;
import android.content.Context;

import com.belrimex.yourcity.factories.CrossPlatformFactory;
import com.belrimex.yourcity.utils.ImageResizer;

/**
 * Implementation of the {@link CrossPlatformFactory} for the android platform.
 */
public class AndroidPlatformFactory implements CrossPlatformFactory {

  private Context context;

  public AndroidPlatformFactory(Context context) {
    this.context = context;
  }

  @Override
  public ImageResizer imageResizer() {
    return new AndroidImageResizer();
  }

  @Override
  public Preferences preferences() {
    return new AndroidPreferences(context.getSharedPreferences(AndroidPreferences.SHARED_PREFS_NAME, Context.MODE_PRIVATE));
  }

  @Override
  public int getMemoryClass() {
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    // Per-app heap limit in megabytes.
    return am.getMemoryClass();
  }
}
