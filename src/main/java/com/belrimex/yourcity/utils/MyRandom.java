/*
 * Adds inclusive-range and scaled helpers on top of java.util.Random.
 */
package com.belrimex.yourcity.utils;

import java.util.Random;

public class MyRandom extends Random {
	private static final long serialVersionUID = 1L;
	
	public MyRandom () {
		super();
	}
	
	public MyRandom (long seed) {
		super(seed);
	}
	
	/** Returns next random int in [n1, n2] */
	public int nextInt (int n1, int n2) {
		// Adding one makes n2 inclusive: nextInt(3, 5) draws 0 to 2 and shifts to 3 to 5; n2 must
		// not be below n1.
		return nextInt(n2 - n1 + 1) + n1;
	}
	
    public final float nextFloat (float min, float max) {
        // Scales a value in [0, 1) to [min, max).
        return nextFloat() * (max - min) + min;
    }
    
    public final float nextFloat(float max) {
        return nextFloat() * max;
    }
}
