/*
 * Builds the sky as one textured band around the origin, drawn as a single triangle strip, and
 * gives it a random sky colour.
 */
package com.belrimex.yourcity.factories;

import com.badlogic.gdx.graphics.GL20;
import com.belrimex.yourcity.Entity;
import com.belrimex.yourcity.MeshLibrary;
import com.belrimex.yourcity.TextureType;

/**
 * generates background skyscapes
 */
public class SkyFactory extends EntityBuilder<Entity> {
	
	private static final int SKYPOINTS = 24;
	private int worldSize;
	
	
	public SkyFactory(int worldSize, MeshLibrary meshLibrary) {
		super(meshLibrary);
		setMesh(MeshLibrary.MeshType.PT);
		this.worldSize = worldSize;
	}
	
	
	public Entity constructSky() {
		begin();
		primitiveStart(GL20.GL_TRIANGLE_STRIP, TextureType.Sky);
		
		for (int i = 0; i < SKYPOINTS; i++) {
			// i runs to SKYPOINTS - 1 over a divisor of 23, so the last point lands back at 360°
			// and closes the ring.
			float angle = (float) Math.toRadians(i / (float) (SKYPOINTS - 1) * 360);
			float x = (float) Math.sin(angle) * worldSize;
			float y = worldSize / 14f;
			float z = (float) Math.cos(angle) * worldSize;
			float h = worldSize / 3.5f;
			// u goes from 0 to 8, so the texture repeats eight times around the ring.
			float ux = i / (float) (SKYPOINTS - 1) * 8;
			
			addVert(x, y, z, ux, 1);
			addVert(x, y + h, z, ux, 0);
		}
		primitiveEnd();
		Entity sky = compile(Entity.class);
		sky.setColor(ColorFactory.nextSkyColor());
		end();
		return sky;
	}
	
}
