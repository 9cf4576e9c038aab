/*
 * Keeps a fixed pool of 64 cars on the roads near the camera. Each update respawns any car that
 * has left the world grid, no longer stands on a road or intersection tile, or falls outside the
 * camera frustum, and then advances it. A respawn picks a random plain road entity from the
 * current draw list. It then chooses a lane, a direction and a speed between 1 and 5.
 */
package com.belrimex.yourcity;

import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import java.util.Random;

public class CarManager {
	private static final float MAX_SPEED = 5;
	private static final float MIN_SPEED = 1;

	private static final byte[] roadValues = new byte[] { World.ROAD, World.ROAD | World.FLAG_VERT };

	private final Car[] cars = new Car[64];
	private final Array<Entity> roads = new Array<Entity>();

	public CarManager() {
		for (int i = 0; i < cars.length; i++) {
			cars[i] = new Car();
		}
	}

	public void update(float delta, Array<Entity> drawList) {
		for (Car car : cars) {
			Vector3 v = car.getPosition();
			int worldSize = Game.world.size;
			// check if car should be placed somewhere else
			if (v.x < 0 || v.x >= worldSize || v.z < 0 || (v.z >= worldSize)
					|| !Game.world.data.anySet((int) v.x, (int) v.z, (byte) (World.ROAD | World.INTERSECT))
					|| !Game.camera.frustum.pointInFrustum(car.getPosition())) {
				// If the draw list holds no plain road entity, placeCar leaves the car where it is
				// and the same test repeats next frame.
				placeCar(car, drawList);
			}
			car.update(delta);
		}
	}

	public void render(DecalBatch batch) {
		for (Car car : cars) {
			car.render(batch);
		}
	}

	private void placeCar(Car car, Array<Entity> drawList) {
		roads.clear();
		// Fill road list
		for (Entity e : drawList) {
			// Only plain road entities qualify, with or without FLAG_VERT; intersections and other
			// values are never used as spawn points.
			if (e.value == roadValues[0] || e.value == roadValues[1]) {
				roads.add(e);
			}
		}

		if (roads.size != 0) {
			Random rnd = Game.rnd;
			float x, z;
			Entity road = roads.get(rnd.nextInt(roads.size));
			Vector3 v = road.box.getMin();
			Vector3 dim = road.box.getDimensions();
			// Roads with FLAG_VERT run along z (cars go North/South); the others run along x (cars
			// go East/West).
			if (road.value == (World.ROAD | World.FLAG_VERT)) {
				// Lanes are 2 units wide with a 1-unit margin, so each direction stays in its own
				// half. A 10-wide road gives 4 lanes: southbound x is v.x+1.5 to 4.5 and
				// northbound x is v.x+8.5 to 5.5. The width must be at least 4 for nextInt to get
				// a positive bound.
				int lanes = (int) dim.x / 2 - 1;
				int lane = rnd.nextInt(lanes);
				boolean dir = rnd.nextBoolean();
				if (dir) {
					x = v.x + lane + 1.5f;
				} else {
					x = v.x + dim.x - lane - 1.5f;
				}
				// The position along the road is a whole-unit offset from 0 to length-1 from the
				// road's min corner.
				z = v.z + rnd.nextInt((int) dim.z);
				car.setDirection(dir ? Direction.South : Direction.North);
			} else {
				int lanes = (int) dim.z / 2 - 1;
				int lane = rnd.nextInt(lanes);
				boolean dir = rnd.nextBoolean();
				if (dir) {
					z = v.z + lane + 1.5f;
				} else {
					z = v.z + dim.z - lane - 1.5f;
				}
				x = v.x + rnd.nextInt((int) dim.x);
				car.setDirection(dir ? Direction.West : Direction.East);
			}
			// The speed is uniform in [1, 5).
			car.setVelocity(rnd.nextFloat() * (MAX_SPEED - MIN_SPEED)
					+ MIN_SPEED);
			car.setPosition(x, 0, z);
		}
	}
}
