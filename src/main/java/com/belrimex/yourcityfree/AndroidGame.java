/*
 * Free-edition entry point that sets Game.FREE before the shared onCreate runs, so that code sees
 * the flag.
 */
package com.belrimex.yourcityfree;

import com.belrimex.yourcity.Game;

public class AndroidGame extends com.belrimex.yourcity.AndroidGame {
	@Override
	public void onCreate () {
		Game.FREE = true;
		super.onCreate();
	}
}
