package com.belrimex.yourcity;

import com.badlogic.gdx.graphics.g3d.decals.CameraGroupStrategy;

/**
 * Draws the decals with the camera that Game.camera holds at each frame, opaque ones first, then
 * the blended ones back to front, each with its own blending.
 */
public class MyGroupStrategy extends CameraGroupStrategy {

	public MyGroupStrategy() {
		super(Game.camera);
	}

	@Override
	public void beforeGroups() {
		// A reset or reload may have replaced the camera.
		setCamera(Game.camera);
		super.beforeGroups();
	}
}
