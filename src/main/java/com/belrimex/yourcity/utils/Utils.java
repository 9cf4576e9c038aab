package com.belrimex.yourcity.utils;

import com.badlogic.gdx.graphics.Color;

public class Utils {
	
	/** Distance between (x1, z1) and (x2, z2) on the ground plane */
	public static float dst (float x1, float z1, float x2, float z2) {
		final float dx = x2 - x1;
		final float dz = z2 - z1;
		return (float)Math.sqrt(dx * dx + dz * dz);
	}
	
	/** Scales the colour channels of color in place, alpha aside, and returns it */
	public static Color colorMul (Color color, float factor) {
		color.r *= factor;
		color.g *= factor;
		color.b *= factor;
		return color;
	}
}
