/*
 * Counts frames cyclically, giving 0 through 9, then 0 again.
 */
package com.belrimex.yourcity;

public class FrameCounter {
	private int mod10;
	
	public void update() {
		mod10 = (mod10+1)%10;
	}
	
	public int getMod10() {
		return mod10;
	}
}
