/*
 * Lists each texture with its size in pixels and its clamped and masked flags, and derives segment
 * counts from those sizes. A static block collects the constants whose names start with
 * "Building_" so randomBuilding can pick one uniformly. Adding a constant with that prefix adds it
 * to that pool.
 */
package com.belrimex.yourcity;

public enum TextureType {
	Black(1, false, false),
	
	Building_SimpleWindows(256, false, false),
	Building_VerticalWindows(256, false, false),
	Building_SideBySideWindows(256, false, false),
	Building_BlindedWindows(256, false, false),
	Building_VertStripedWindows(256, false, false),
	Building_WideHorzLineWindows(256, false, false),
	Building_FourPaneWindows(256, false, false),
	Building_SingleNarrowWindows(256, false, false),
	Building_HorizontalWindows(256, false, false),
	Light(128, true, true),
	SoftCircle(128, true, true),
	Sky(256, false, false),
	Logos(256, true, true),
	Logos2(256, true, true),
	Trim(256, false, false),
	HeadLight(128, true, true),
	Sidewalk(1, false, false),
	Helipad(64, true, false),
	Billboard_Lights(64, false, false),
	Billboard_Scanlines(64, false, false);
	
	private int size;
	private boolean clamped, masked;
	
	static private TextureType[] buildingTextures;
	
	public static final int
		ROAD_LINE_WIDTH = 1,
		TRIM_SIZE = 64,
		WINDOW_SIZE = 8,
		LOGO_SIZE = 32;
	
	/**
	 * With the sizes above: 256 / 8 = 32 window segments, 256 / 32 = 8 logo segments and 256 / 64
	 * = 4 trim segments.
	 */
	public static final int
		WINDOW_SEGMENTS = Building_SimpleWindows.getSize() / WINDOW_SIZE,
		LOGO_SEGMENTS = Logos.getSize() / LOGO_SIZE,
		TRIM_SEGMENTS = Trim.getSize() / TRIM_SIZE;
	
	static {
		// create list of building textures
		int count = 0;
		// The first pass counts matches to size the array, and the second fills it in declaration
		// order.
		for (TextureType type : values()) {
			if (type.name().startsWith("Building_"))
				count++;
		}
		
		buildingTextures = new TextureType[count];
		
		count = 0;
		for (TextureType type : values()) {
			if (type.name().startsWith("Building_"))
				buildingTextures[count++] = type;
		}
	}
	
	private TextureType(int size, boolean clamped, boolean masked) {
		this.size = size;
		this.clamped = clamped;
		this.masked = masked;
	}
	
	public int getSize() {
		return size;
	}
	
	public boolean getClamped() {
		return clamped;
	}
	
	public boolean getMasked() {
		return masked;
	}
	
	public static TextureType randomBuilding() {
		return buildingTextures[Game.rnd.nextInt(buildingTextures.length)];
	}
}
