/*
 * Reads wallpaper settings from a SharedPreferences file, with one key constant per setting. Each
 * getter returns the stored value, or the matching *_DEFAULT constant when the key is absent.
 * Those defaults resolve through the Preferences interface because none is declared here. No
 * getter exists for the unlock key; AndroidGame reads it directly.
 */
package com.belrimex.yourcity;

import android.content.SharedPreferences;
import android.os.Environment;

public class AndroidPreferences implements Preferences {
  /**
   * AndroidGame and AndroidPlatformFactory both open this file name in private mode. Renaming it
   * makes every stored setting, including the unlock flag, appear absent.
   */
  public static final String SHARED_PREFS_NAME        = "yourCityPreferences";
  public static final String UNLOCK_KEY               = "unlock";
  public static final String IMAGE_DIR_KEY            = "imageDirectory";
  public static final String DISPLAY_TEXT_KEY         = "displayText";
  public static final String LOGO_TEXT_KEY            = "logoText";
  public static final String RANDOM_LOGO_TEXT_KEY     = "randomLogoText";
  public static final String CAMERA_SPEED_KEY         = "cameraSpeed";
  /**
   * AutoCameraComponent combines the three camera mode flags and falls back to the street mode
   * when none is set or the build is free.
   */
  public static final String CAMERA_MODE_STREET_KEY   = "cameraModeStreet";
  public static final String CAMERA_MODE_CIRCLE_KEY   = "cameraModeCircle";
  public static final String CAMERA_MODE_STATIONARY_KEY = "cameraModeStationary";
  public static final String TIME_FORMAT_24_KEY       = "timeFormat24";
  public static final String VIEW_DST_KEY             = "viewDst";
  public static final String FOV_KEY                  = "fov";
  public static final String TRILINEAR_KEY            = "trilinear";
  public static final String  BILLBOARD_FREQ_KEY       = "billboardFreq";
  public static final String  TEXTDISPLAY_FREQ_KEY     = "textDisplayFreq";
  public static final String  BLOOM_KEY                = "bloom";

  private SharedPreferences prefs;

  public AndroidPreferences(SharedPreferences prefs) {
    this.prefs = prefs;
  }

  @Override
  public String getImageDirectory() {
    // The default is built on each call as the external storage path plus "/" plus the DCIM folder
    // name, so it follows the device's storage location.
    return prefs.getString(IMAGE_DIR_KEY, Environment.getExternalStorageDirectory().getPath()+"/"+Environment.DIRECTORY_DCIM);
  }

  @Override
  public String getDisplayText() {
    return prefs.getString(DISPLAY_TEXT_KEY, DISPLAY_TEXT_DEFAULT);
  }

  @Override
  public String getLogoText() {
    return prefs.getString(LOGO_TEXT_KEY, LOGO_TEXT_DEFAULT);
  }

  @Override
  public boolean getRandomLogoText() {
    return prefs.getBoolean(RANDOM_LOGO_TEXT_KEY, RANDOM_LOGO_TEXT_DEFAULT);
  }

  @Override
  public int getCameraSpeed() {
    // This value is read as a percentage: AutoCameraComponent divides it by 100 to scale camera
    // motion. SharedPreferences throws ClassCastException if a key was stored with another type,
    // and that holds for every int and boolean getter here.
    return prefs.getInt(CAMERA_SPEED_KEY, CAMERA_SPEED_DEFAULT);
  }

  @Override
  public boolean getCameraModeStreet() {
    return prefs.getBoolean(CAMERA_MODE_STREET_KEY, CAMERA_MODE_STREET_DEFAULT);
  }

  @Override
  public boolean getCameraModeCircle() {
    return prefs.getBoolean(CAMERA_MODE_CIRCLE_KEY, CAMERA_MODE_CIRCLE_DEFAULT);
  }
  
  @Override
  public boolean getCameraModeStationary() {
    return prefs.getBoolean(CAMERA_MODE_STATIONARY_KEY, CAMERA_MODE_STATIONARY_DEFAULT);
  }

  @Override
  public boolean getTimeFormat24() {
    return prefs.getBoolean(TIME_FORMAT_24_KEY, TIME_FORMAT_24_DEFAULT);
  }

  @Override
  public int getViewDst() {
    return prefs.getInt(VIEW_DST_KEY, VIEW_DST_DEFAULT);
  }

  @Override
  public int getFov() {
    return prefs.getInt(FOV_KEY, FOV_DEFAULT);
  }

  @Override
  public boolean getTrilinear() {
    return prefs.getBoolean(TRILINEAR_KEY, TRILINEAR_DEFAULT);
  }

  @Override
  public int getBillboardFreq() {
    return prefs.getInt(BILLBOARD_FREQ_KEY, BILLBOARD_FREQ_DEFAULT);
  }

  @Override
  public int getTextDisplayFreq() {
    return prefs.getInt(TEXTDISPLAY_FREQ_KEY, TEXTDISPLAY_FREQ_DEFAULT);
  }

  @Override
  public boolean getBloom() {
    return prefs.getBoolean(BLOOM_KEY, BLOOM_DEFAULT);
  }
}
