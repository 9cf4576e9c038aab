package com.belrimex.yourcity.factories;

import com.badlogic.gdx.utils.Array;
import com.belrimex.yourcity.BuildingType;
import com.belrimex.yourcity.Direction;
import com.belrimex.yourcity.Game;
import com.belrimex.yourcity.MeshLibrary;
import com.belrimex.yourcity.QuadTree;
import com.belrimex.yourcity.World;
import com.belrimex.yourcity.utils.MyRandom;

public class WorldFactory {
	private static final int MIN_ROAD_WIDTH = 8;
	private static final int MAX_ROAD_WIDTH = 16;

	private static final int MIN_BLOCK_SIZE = 16;
	private static final int MIN_BUILDING_SIZE = 12;
	private static final int MAX_BUILDING_SIZE = 24;

	private static final int MIN_SIMPLE_HEIGHT = 12;
	private static final int MAX_SIMPLE_HEIGHT = 36;

	private static final int MIN_SPECIAL_HEIGHT = 32;
	private static final int MAX_SPECIAL_HEIGHT = 48;

	private static final int SPECIAL_FREQ = 3;

	private BuildingFactory bf;
	private RoadFactory rf;
	private MyRandom rnd = Game.rnd;

	private World.WorldData _data;
	private QuadTree _entities;
	private MeshLibrary _meshes = new MeshLibrary();

	private final int size;

	private final int lofiZone;
	private final int lofiZone2;

	private final int camZone;
	private final int camZone2;

	/**
	 * With size 512: lofiZone 128, lofiZone2 384, camZone 192, camZone2 320.
	 */
	public WorldFactory(int size) {
		this.size = size;
		lofiZone = size / 4;
		lofiZone2 = size - lofiZone;
		camZone = lofiZone + 64;
		camZone2 = size - camZone;
	}

	public void reset() {
		_data = null;
		_entities = null;
		_meshes = new MeshLibrary();
	}

	public World constructWorld() {
		_data = new World.WorldData(size);
		_entities = new QuadTree(size);

		// Each helper factory exists only for its phase. Roads must be finished first, because
		// buildings fill the cells left empty.
		rf = new RoadFactory(_meshes);
		constructRoads();
		rf = null;

		bf = new BuildingFactory(size, lofiZone, _meshes);
		constructBuildings();
		bf = null;

		World world = new World();
		world.size = size;
		world.lofiZone = lofiZone;
		world.camZone = camZone;
		world.data = _data;
		world.entities = _entities;

		SkyFactory sf = new SkyFactory(size, _meshes);
		world.sky = sf.constructSky();

		_meshes.compile();
		world.setMeshes(_meshes);

		// Clears the per-build state and gives the next build a fresh MeshLibrary, so the returned
		// world keeps its own.
		reset();
		return world;
	}

	private void constructRoads() {
		for (int o = 0; o < 2; o++) {
			boolean vertical;
			if (o == 0) {
				vertical = true;
			} else {
				vertical = false;
			}

			// Each row or column from MIN_BLOCK_SIZE on has a 1 in 12 chance to start a road, which
			// is placed only if it fits inside the grid.
			for (int i = MIN_BLOCK_SIZE; i < size; i++) {
				if (rnd.nextInt(12) == 0) {
					int width = rnd.nextInt(MIN_ROAD_WIDTH, MAX_ROAD_WIDTH);

					if (i + width < size) {
						if (vertical) {
							setRoad(i, 0, width, size, true);
						} else {
							setRoad(0, i, size, width, false);
						}

						// Skips the road plus MIN_BLOCK_SIZE cells (the -1 offsets the loop's i++),
						// so parallel roads are at least that far apart.
						i += width + MIN_BLOCK_SIZE - 1;
					}
				}
			}
		}

		// Crossing cells no longer carry ROAD, so each road piece between crossings is its own
		// rectangle; one in eight is cleared.
		for (int z = 0; z < size; z++) {
			for (int x = 0; x < size; x++) {
				if (isFirstSquare(x, z, World.ROAD)) {
					if (rnd.nextInt(8) == 0) {
						Dimension dim = getSize(x, z);
						set(x, z, dim.width, dim.depth, World.EMPTY);
					}
				}
			}
		}

		for (int z = 0; z < size; z++) {
			for (int x = 0; x < size; x++) {
				if (isFirstSquare(x, z, World.ROAD)) {
					Dimension dim = getSize(x, z);

					// FLAG_VERT records a vertical road, whose width and depth are passed in the
					// opposite order.
					if (_data.isSet(x, z, World.FLAG_VERT)) {
						_entities.insert(rf.constructRoad(x, z, dim.width, dim.depth, true));
					} else {
						_entities.insert(rf.constructRoad(x, z, dim.depth, dim.width, false));
					}
				}
			}
		}

		for (int z = 0; z < size; z++) {
			for (int x = 0; x < size; x++) {
				if (isFirstSquare(x, z, World.INTERSECT)) {
					Dimension dim = getSize(x, z);
					Array<Direction> adjacentRoads = _data.getAdjacent(x, z, dim.width, dim.depth, World.ROAD);

					// A crossing left with fewer than two adjoining roads after the clearing above
					// becomes empty; otherwise its centre cell gets FLAG_CNT.
					if (adjacentRoads.size < 2) {
						set(x, z, dim.width, dim.depth, World.EMPTY);
					} else {
						_data.or(x + dim.width / 2, z + dim.depth / 2, World.FLAG_CNT);
						_entities.insert(rf.constructIntersection(x, z, dim.width, dim.depth, adjacentRoads));
					}
				}
			}
		}

		// Runs after crossings are resolved, so chains of FLAG_CAM are trimmed on the final layout.
		for (int z = 0; z < size; z++) {
			for (int x = 0; x < size; x++) {
				if (_data.isSet(x, z, World.FLAG_CAM)) {
					removeDeadEnd(x, z);
				}
			}
		}
	}

	private void removeDeadEnd(int x, int z) {
		while (true) {
			// Walks along a chain with exactly one FLAG_CAM neighbour, clearing each cell. It stops
			// at a cell with none, or at a branch.
			Array<Direction> adj = _data.getAdjacent(x, z, 1, 1, World.FLAG_CAM);
			if (adj.size == 1) {
				_data.unset(x, z, World.FLAG_CAM);

				switch (adj.get(0)) {
				case North:
					z--;
					break;
				case West:
					x--;
					break;
				case South:
					z++;
					break;
				case East:
					x++;
					break;
				default:
					break;
				}
			} else {
				return;
			}
		}
	}

	private void setRoad(int x, int z, int width, int depth, boolean vertical) {
		byte type = vertical ? (byte) (World.ROAD | World.FLAG_VERT) : World.ROAD;

		for (int xx = x; xx < x + width; xx++) {
			for (int zz = z; zz < z + depth; zz++) {
				// A cell already holding road becomes a crossing, keeping FLAG_CAM when the
				// earlier road had it.
				if (_data.isSet(xx, zz, World.ROAD)) {
					// crossing road
					if (_data.isSet(xx, zz, World.FLAG_CAM)) {
						_data.set(xx, zz, (byte) (World.INTERSECT | World.FLAG_CAM));
					} else {
						_data.set(xx, zz, World.INTERSECT);
					}
				} else {
					_data.set(xx, zz, type);
				}
			}
		}

		// FLAG_CAM is set only on the road's centre line, strictly between camZone and camZone2 on
		// both axes.
		if (vertical) {
			int xx = x + width / 2;
			if (xx > camZone && xx < camZone2) {
				for (int zz = z; zz < z + depth; zz++) {
					if (zz > camZone && zz < camZone2) {
						_data.or(xx, zz, World.FLAG_CAM);
					}
				}
			}
		} else {
			int zz = z + depth / 2;
			if (zz > camZone && zz < camZone2) {
				for (int xx = x; xx < x + width; xx++) {
					if (xx > camZone && xx < camZone2) {
						_data.or(xx, zz, World.FLAG_CAM);
					}
				}
			}
		}
	}

	private void constructBuildings() {
		for (int z = 0; z < size; z++) {
			for (int x = 0; x < size; x++) {
				if (_data.isEmpty(x, z)) {
					Dimension dim = getSize(x, z);
					if (dim.width >= MIN_BUILDING_SIZE && dim.depth >= MIN_BUILDING_SIZE) {
						int w = rnd.nextInt(MIN_BUILDING_SIZE, dim.width);
						int d = rnd.nextInt(MIN_BUILDING_SIZE, dim.depth);

						w = Math.min(w, MAX_BUILDING_SIZE);
						d = Math.min(d, MAX_BUILDING_SIZE);

						// Leftovers narrower than MIN_BUILDING_SIZE are absorbed: width 30 with w
						// 20 leaves 10, so w becomes 30, even above MAX_BUILDING_SIZE.
						if (dim.width - w < MIN_BUILDING_SIZE) w = dim.width;
						if (dim.depth - d < MIN_BUILDING_SIZE) d = dim.depth;

						BuildingType type = BuildingType.Simple;
						// Special buildings appear only inside the central square that isLofi
						// excludes, one in SPECIAL_FREQ.
						if (!isLofi(x, z)) {
							if (rnd.nextInt(SPECIAL_FREQ) == 0) {
								type = BuildingType.randomSpecial();
							}
						}

						int minHeight;
						int maxHeight;
						if (type == BuildingType.Simple) {
							minHeight = MIN_SIMPLE_HEIGHT;
							maxHeight = MAX_SIMPLE_HEIGHT;
						} else {
							minHeight = MIN_SPECIAL_HEIGHT;
							maxHeight = MAX_SPECIAL_HEIGHT;
						}

						set(x, z, w, d, World.BUILDING);
						// The footprint was marked just above, so later cells of this scan skip
						// it.
						constructBuilding(type, x, z, rnd.nextInt(minHeight, maxHeight), w, d);
					}
				}
			}
		}
	}

	private void constructBuilding(BuildingType type, int x, int z, int height, int width, int depth) {
		// Adjacent roads are found on the full footprint, before the optional inset.
		Array<Direction> adjacentRoads = _data.getAdjacent(x, z, width, depth, World.ROAD);

		// leaves some space bewtween two touching buildings
		if (rnd.nextBoolean()) {
			int s = rnd.nextInt(1, 2);
			x += s;
			z += s;
			width -= s * 2;
			depth -= s * 2;
		}
		_entities.insert(bf.constructBuilding(type, x, z, height, width, depth, ColorFactory.nextLightColor(),
				adjacentRoads));
	}

	/**
	 * True only for a corner cell with no cell of this type to its left or above; the grid edge
	 * counts as a boundary.
	 */
	private boolean isFirstSquare(int x, int z, byte type) {
		return _data.isSet(x, z, type) && (x - 1 < 0 || !_data.isSet(x - 1, z, type))
				&& (z - 1 < 0 || !_data.isSet(x, z - 1, type));
	}

	private void set(int x, int z, int width, int depth, byte type) {
		for (int xx = x; xx < x + width; xx++) {
			for (int zz = z; zz < z + depth; zz++) {
				_data.set(xx, zz, type);
			}
		}
	}

	private Dimension getSize(int x, int z) {
		return getSize(x, z, rnd.nextBoolean());
	}

	/**
	 * Measures a same-type rectangle from its corner: one side along the first row or column, the
	 * other as the minimum over it. The random axis shapes L-shaped areas differently.
	 */
	private Dimension getSize(int x, int z, boolean vertical) {
		byte type = _data.getType(x, z);

		if (vertical) {
			int width = Integer.MAX_VALUE;
			int depth = 1;

			while (z + depth < size && _data.getType(x, z + depth) == type)
				depth++;

			for (int d = 0; d < depth; d++) {
				int w = 1;

				while (x + w < size && _data.getType(x + w, z + d) == type)
					w++;

				width = Math.min(width, w);
			}

			return new Dimension(width, depth);
		} else {
			int width = 1;
			int depth = Integer.MAX_VALUE;

			while (x + width < size && _data.getType(x + width, z) == type) {
				width++;
			}

			for (int w = 0; w < width; w++) {
				int d = 1;

				while (z + d < size && _data.getType(x + w, z + d) == type)
					d++;

				depth = Math.min(depth, d);
			}

			return new Dimension(width, depth);
		}
	}

	/**
	 * True outside the open square lofiZone..lofiZone2; with size 512 that square is 128 < x, z <
	 * 384.
	 */
	private boolean isLofi(float x, float z) {
		return !(x > lofiZone && x < lofiZone2 && z > lofiZone && z < lofiZone2);
	}

	private static class Dimension {
		public int width;
		public int depth;

		public Dimension(int width, int depth) {
			this.width = width;
			this.depth = depth;
		}
	}
}
