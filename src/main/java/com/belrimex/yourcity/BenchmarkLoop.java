/*
 * Measures how long 500 frames take after the first update, logs the seconds once, and keeps
 * running the normal loop.
 */
package com.belrimex.yourcity;

import com.badlogic.gdx.Gdx;

public class BenchmarkLoop extends MainLoop {

	private long startTime;
	private int frames = -1;

	@Override
	public void update(float delta) {
		// frames starts at -1, so the first call records the start time.
		if (++frames == 0) {
			startTime = System.nanoTime();
		} else if (frames == 500) {
			Gdx.app.log("BenchmarkLoop", Double.toString((System
					.nanoTime() - startTime) / 1E09));
		}
		super.update(delta);
	}

}
