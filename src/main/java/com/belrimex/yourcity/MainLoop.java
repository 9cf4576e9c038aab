/*
 * Runs one frame of the city. It moves the camera, gathers the entities visible from it into a
 * reused list, updates those entities and the cars, then renders them. The camera must update
 * first, so that culling uses its new position.
 */
package com.belrimex.yourcity;

import com.badlogic.gdx.utils.Array;

public class MainLoop implements Loop {

	private Array<Entity> drawList = new Array<Entity>();
	
	@Override
	public void update(float delta) {
		final Camera camera = Game.camera;
		camera.update(delta);
		Game.world.entities.getVisible(drawList, camera);
		
		for (Entity e : drawList)
			e.update(delta);
		Game.carManager.update(delta, drawList);
		
		Game.renderSystem.update(delta);
		Game.renderSystem.render(drawList);
	}

	@Override
	public void resize(int width, int height) {
		Game.camera.resize(width, height);
		Game.renderSystem.resize(width, height);
	}

	@Override
	public void dispose() {}
}
