/*
 * Makes random colours through one HSL-to-RGB conversion. Light colours come from a fixed palette,
 * and saturated and sky colours use a random hue with fixed saturation and lightness. Every result
 * is opaque.
 */
package com.belrimex.yourcity.factories;

import com.badlogic.gdx.graphics.Color;
import com.belrimex.yourcity.Game;

public class ColorFactory {

	public static Color nextLightColor() {
		// The palette entry itself is returned, so a caller that changes it also changes what
		// later calls return.
		return lightColors[Game.rnd.nextInt(lightColors.length)];
	}
	
	public static Color nextSaturatedColor() {
		return hslToRgb(Game.rnd.nextFloat(), 1f, 0.75f);
	}
	
	public static Color nextSkyColor() {
		return hslToRgb(Game.rnd.nextFloat(), 0.3f, 0.1f);
	}
	
	/**
	 * Built once when the class loads. The entry at hue 0.55 appears twice, so it is picked twice
	 * as often.
	 */
	private static final Color[] lightColors = new Color[]{
		hslToRgb(0.04f, 0.9f, 0.93f),
		hslToRgb(0.055f, 0.95f, 0.93f),
		hslToRgb(0.08f, 0.7f, 0.93f),
		hslToRgb(0.07f, 0.9f, 0.93f),
		hslToRgb(0.1f, 0.9f, 0.85f),
		hslToRgb(0.13f, 0.9f, 0.93f),
		hslToRgb(0.15f, 0.9f, 0.93f),
		hslToRgb(0.17f, 1f, 0.85f),
		
		hslToRgb(0.55f, 0.9f, 0.93f),
		hslToRgb(0.55f, 0.9f, 0.93f),
		hslToRgb(0.6f, 0.9f, 0.93f),
		hslToRgb(0.65f, 0.9f, 0.93f),
		hslToRgb(0.65f, 0.4f, 0.99f),
		
		hslToRgb(0.65f, 0.0f, 0.8f),
		hslToRgb(0.65f, 0.0f, 0.6f),
	};
	
	/**
	 * h is expected in [0, 1). At h = 1 the sextant is 6, no case matches, and the result stays
	 * grey at l. For example, h 0.5, sl 1, l 0.75 gives v = 1, m = 0.5, sextant 3 and fract 0,
	 * which yields (0.5, 1, 1).
	 */
	public static Color hslToRgb(float h, float sl, float l) {
		final float v;
		float r, g, b;
		
		r = l;   // default to gray
		g = l;
		b = l;
		
		// v is the brightest channel. For l ≤ 0.5 it grows with saturation, and above that it
		// approaches 1.
		v = (l <= 0.5f) ? (l * (1.0f + sl)) : ((l + sl) - (l * sl));
		
	    if (v > 0) {
			// m is the darkest channel, l mirrored around v. sv, fract and vsf set how far the
			// middle channel lies between m and v.
			final float m = l + l - v;
			final float sv = (v - m) / v;
			
			h *= 6.0f;
			final int sextant = (int) h;
			final float fract = h - sextant;
			final float vsf = v * sv * fract;
			final float mid1 = m + vsf;
			final float mid2 = v - vsf;
	
			switch (sextant) {
			case 0:
				r = v;
				g = mid1;
				b = m;
				break;
			case 1:
				r = mid2;
				g = v;
				b = m;
				break;
			case 2:
				r = m;
				g = v;
				b = mid1;
				break;
			case 3:
				r = m;
				g = mid2;
				b = v;
				break;
			case 4:
				r = mid1;
				g = m;
				b = v;
				break;
			case 5:
				r = v;
				g = m;
				b = mid2;
				break;
			}
	    }
	    
	    return new Color(r, g, b, 1f);
	}
	
}
