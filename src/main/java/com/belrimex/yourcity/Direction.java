/*
 * Four compass directions, where invert maps each one to its opposite, so North and South swap, as
 * do West and East.
 */
package com.belrimex.yourcity;

public enum Direction {
	North,
	West,
	South,
	East;
	
	/** Inverts a Direction */
	public Direction invert() {
		Direction direction;
		
		switch(this) {
			case North:
				direction = South;
				break;
			case West:
				direction = East;
				break;
			case South:
				direction = North;
				break;
			case East:
				direction = West;
				break;
			default:
				direction = South;
				break;
		}
		
		return direction;
	}
}
