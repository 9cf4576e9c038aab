/*
 * Lists the building styles and picks one at random from the shared game generator, either from
 * all values or from the three that are not Simple.
 */
package com.belrimex.yourcity;

/**
 * The different building types.
 * 
 */
public enum BuildingType {
	Simple, Modern, Tower, Blocky;

	public static BuildingType random() {
		BuildingType[] values = values();
		return values[Game.rnd.nextInt(values.length)];
	}

	public static BuildingType randomSpecial() {
		return special[Game.rnd.nextInt(special.length)];
	}

	private static final BuildingType[] special = { Modern, Tower, Blocky };
}
