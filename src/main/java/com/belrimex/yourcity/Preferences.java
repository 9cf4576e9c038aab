/*
 * Read-only view of the user's settings. The getters cover image folder, rendering quality, field
 * of view, view distance, sign and logo text, camera speed and modes, display frequencies and
 * clock format. A matching default constant is paired with each getter by name.
 */
package com.belrimex.yourcity;

public interface Preferences {
	
	public String getImageDirectory();
	public boolean getTrilinear();
	public boolean getBloom();
	public int getFov();
	public int getViewDst();
	public String getDisplayText();
	public String getLogoText();
	public int getCameraSpeed();
	public boolean getRandomLogoText();
	public boolean getCameraModeStationary();
	public boolean getCameraModeStreet();
	public boolean getCameraModeCircle();
	public int getTextDisplayFreq();
	public int getBillboardFreq();
	public boolean getTimeFormat24();
	
	
	/**
	 * Interface fields are implicitly public static final, so these defaults can be read by any
	 * implementing class and caller without an instance. For example, FOV_DEFAULT is 60 and
	 * VIEW_DST_DEFAULT is 320.
	 */
	static final String IMAGEDIR_DEFAULT = "DCIM";
	static final boolean TRILINEAR_DEFAULT = false;
	static final boolean BLOOM_DEFAULT = false;
	static final int FOV_DEFAULT = 60;
	static final int VIEW_DST_DEFAULT = 320;
	static final String DISPLAY_TEXT_DEFAULT = "Welcome to YourCity 3D\nHave a nice day";
	static final String LOGO_TEXT_DEFAULT = "inHause Games\nYourCity";
	static final int CAMERA_SPEED_DEFAULT = 100;
	static final boolean RANDOM_LOGO_TEXT_DEFAULT = true;
	static final boolean CAMERA_MODE_STATIONARY_DEFAULT = false;
	static final boolean CAMERA_MODE_STREET_DEFAULT = true;
	static final boolean CAMERA_MODE_CIRCLE_DEFAULT = true;
	static final int TEXTDISPLAY_FREQ_DEFAULT = 6;
	static final int BILLBOARD_FREQ_DEFAULT = 6;
	static final boolean TIME_FORMAT_24_DEFAULT = false;
	
}
