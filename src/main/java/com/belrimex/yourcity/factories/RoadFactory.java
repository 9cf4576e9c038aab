package com.belrimex.yourcity.factories;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.belrimex.yourcity.DecalDrawable;
import com.belrimex.yourcity.Direction;
import com.belrimex.yourcity.Entity;
import com.belrimex.yourcity.Game;
import com.belrimex.yourcity.IntersectionComponent;
import com.belrimex.yourcity.MeshLibrary;
import com.belrimex.yourcity.TextureType;
import com.belrimex.yourcity.World;

/**
 * builds road and intersection entities with sidewalks, street lights and traffic lights
 */
public class RoadFactory extends EntityBuilder<Entity> {
	
	private static final float STREETLIGHT_HEIGHT   = 4;
	private static final int   STREETLIGHT_INTERVAL = 8;
	private static final float STREETLIGHT_SIZE     = 3;
	private static final float TRAFFICLIGHT_HEIGHT  = 2;
	private static final float TRAFFICLIGHT_SIZE    = 1;
	private static final Color STREETLIGHT_COLOR = ColorFactory.nextLightColor();
	
	
	public RoadFactory(MeshLibrary meshLibrary) {
		super(meshLibrary);
		setMesh(MeshLibrary.MeshType.PT);
	}
	
	
	/**
	 * @param x        x of where the road will start
	 * @param z        z of where the road will start
	 * @param width    road width
	 * @param length   road length
	 * @param vertical whether the road is vertically (true) or horizontally (false) oriented
	 */
	public Entity constructRoad(int x, int z, int width, int length, boolean vertical) {
		begin();
		// Unit direction of travel: a horizontal road runs along x (dx = 1), a vertical one along
		// z (dy = 1). Width lies across the other axis.
		float dx = vertical ? 0 : 1, dy = vertical ? 1 : 0;
		for (int i = 0; i < 2; i++) {
			// Two 1-unit sidewalk strips, one at each edge. For a horizontal road at 0,0 with
			// width 6 and length 10, the strips span z 0..1 and 5..6, and x 0..10.
			float x1 = (i == 0 ? x : x + (width - 1) * dy);
			float z1 = (i == 0 ? z : z + (width - 1) * dx);
			float x2 = x1 + dy * 1 + length * dx;
			float z2 = z1 + dx * 1 + length * dy;
			addPrimitive(GL20.GL_TRIANGLE_STRIP, TextureType.Sidewalk, x1, 0, z1, 0, 0, x1, 0, z2,
							0, 1, x2, 0, z1, 1, 0, x2, 0, z2, 1, 1);
		}
		float x2 = x + width * dy + length * dx;
		float z2 = z + length * dy + width * dx;
		
		// Loops num / 2 times, placing one light on each side per pass. Length 20 gives num = 2 *
		// 2 + 2 = 6, so 3 pairs.
		int num = (length / STREETLIGHT_INTERVAL) * 2 + 2;
		for (int i = 0; i < num / 2; i++) {
			float interval = i * STREETLIGHT_INTERVAL;
			// Half the leftover length centers the row. Length 20 leaves 20 % 8 = 4, so the lights
			// sit at 2, 10 and 18.
			interval += length % STREETLIGHT_INTERVAL / 2;
			// Lights stand 2 units in from each road edge.
			constructLight(x + 2 * dy + interval * dx, STREETLIGHT_HEIGHT, z + 2 * dx + interval * dy, STREETLIGHT_SIZE,
							STREETLIGHT_COLOR);
			constructLight(x + (width - 2) * dy + interval * dx, STREETLIGHT_HEIGHT, z + (width - 2) * dx + interval * dy,
							STREETLIGHT_SIZE, STREETLIGHT_COLOR);
		}
		
		// The top is the streetlight height so the box covers the light decals.
		_box.set(x, 0, z, x2, STREETLIGHT_HEIGHT, z2);
		// compile must come before end, because end clears the collected parts.
		Entity road = compile(Entity.class);
		// Encodes orientation: FLAG_VERT marks a vertical road. Intersections use INTERSECT.
		road.value = vertical ? (byte) (World.ROAD | World.FLAG_VERT) : World.ROAD;
		road.setCullStrategy(Entity.CullStrategyType.ManDist);
		end();
		return road;
	}
	
	
	/**
	 * @param x the lowest x value of the intersection
	 * @param z the lowest z value of the inserection
	 * @param width width of the intersection, do not confuse intersection width with width and length of the
	 * connecting streets
	 * @param depth depth of the intersection, do not confuse intersection depth with width and length of the
	 * connecting streets
	 * @param adjacentRoads directions in which roads connect to the intersection
	 */
	public Entity constructIntersection(int x, int z, int width, int depth, Array<Direction> adjacentRoads) {
		begin();
		
		boolean roadWest = false;
		boolean roadSouth = false;
		boolean roadEast = false;
		boolean roadNorth = false;
		for (Direction d : adjacentRoads) {
			switch (d) {
				case North: {
					roadNorth = true;
					break;
				}
				case West: {
					roadWest = true;
					break;
				}
				case South: {
					roadSouth = true;
					break;
				}
				case East: {
					roadEast = true;
					break;
				}
			}
		}
		
		// sidewalks
		addSquare(x, z, 1, roadWest ? 1 : depth - 1, TextureType.Sidewalk);
		// Each edge strip is 1 unit wide. When a road joins on that side, the strip shrinks to a
		// 1x1 corner square, leaving the opening free.
		addSquare(x, z + depth - 1, roadSouth ? 1 : width - 1, 1, TextureType.Sidewalk);
		addSquare(x + width - 1, roadEast ? z + depth - 1 : z + 1, 1, roadEast ? 1 : depth - 1, TextureType.Sidewalk);
		addSquare(roadNorth ? x + width - 1 : x + 1, z, roadNorth ? 1 : width - 1, 1, TextureType.Sidewalk);
		
		// One light one unit in from each corner. All of them start in the red color.
		constructTrafficLight(x + 1, TRAFFICLIGHT_HEIGHT, z + 1);
		constructTrafficLight(x + 1, TRAFFICLIGHT_HEIGHT, z + depth - 1);
		constructTrafficLight(x + width - 1, TRAFFICLIGHT_HEIGHT, z + depth - 1);
		constructTrafficLight(x + width - 1, TRAFFICLIGHT_HEIGHT, z + 1);
		
		addComponent(new IntersectionComponent());
		
		_box.set(x, 0, z, x + width, TRAFFICLIGHT_HEIGHT, z + depth);
		Entity intersection = compile(Entity.class);
		intersection.value = World.INTERSECT;
		intersection.setCullStrategy(Entity.CullStrategyType.ManDist);
		end();
		return intersection;
	}
	
	
	/**
	 * constructs a decal light with color
	 */
	private void constructLight(float x, float y, float z, float size, Color c) {
		// A camera-facing decal. With a null color, setColor is skipped and the decal keeps its
		// own default.
		DecalDrawable decal = new DecalDrawable(size, size, new TextureRegion(Game.textures.get(TextureType.Light)),
						GL20.GL_ONE, GL20.GL_ONE, DecalDrawable.ComponentType.FollowCam);
		decal.setPosition(x, y, z);
		if (c != null) {
			decal.setColor(c.r, c.g, c.b, c.a);
		}
		addDecal(decal);
	}
	
	
	private void constructTrafficLight(float x, float y, float z) {
		constructLight(x, y, z, TRAFFICLIGHT_SIZE, IntersectionComponent.RED);
	}
	
	
	private void addSquare(float x, float z, float width, float depth, TextureType textureType) {
		addPrimitive(GL20.GL_TRIANGLE_STRIP, textureType, x, 0, z, 0, 0, x, 0, z + depth, 0, 1,
						x + width, 0, z, 1, 0, x + width, 0, z + depth, 1, 1);
	}
	
}
