/*
 * Holds the city grid and the scene objects built on it. WorldData stores one byte per cell: the
 * low three bits give the cell type and the higher bits are independent flags. Its accessors set,
 * clear and test those bits, and getAdjacent checks the cells bordering a rectangular footprint.
 */
package com.belrimex.yourcity;

import com.badlogic.gdx.utils.Array;

public class World {
	public static final byte EMPTY = 0;
	public static final byte ROAD = 1;
	public static final byte INTERSECT = 2;
	public static final byte BUILDING = 4;
	
	/**
	 * TYPEMASK (7) covers ROAD, INTERSECT and BUILDING. The flags start at 8, so they can be ORed
	 * in without changing getType.
	 */
	public static final byte TYPEMASK = 7;
	public static final byte FLAG_VERT = 8;
	public static final byte FLAG_CAM = 16;
	public static final byte FLAG_CNT = 32;
	
	public int size;
	public int lofiZone;
	public int camZone;
	public Entity sky;
	public WorldData data;
	public QuadTree	entities;
	
	private MeshLibrary meshes;
	
	public void setMeshes(MeshLibrary meshes) {
		this.meshes = meshes;
	}
	
	/**
	 * setMeshes must have been called first, because meshes has no other assignment.
	 */
	public void dispose() {
		meshes.dispose();
	}
	
	public static class WorldData {
		private byte[][] data;
		public int size;
		
		/**
		 * A single list is reused by every getAdjacent call, so the returned Array is overwritten
		 * by the next call.
		 */
		private final Array<Direction> adjacent = new Array<Direction>();
		
		public WorldData(int size) {
			data = new byte[size][size];
			this.size = size;
		}
		
		public void set(int x, int y, byte b) {
			data[x][y] = b;
		}
		
		public void unset(int x, int y, byte b) {
			data[x][y] &= ~b;
		}
		
		public void or(int x, int y, byte b) {
			data[x][y] |= b;
		}
		
		public byte getType(int x, int y) {
			return (byte)(data[x][y] & TYPEMASK);
		}
		
		/**
		 * This needs every bit of b to be set, while anySet needs at least one. For example, with
		 * b = ROAD|FLAG_VERT (9), a plain ROAD cell passes anySet but not isSet.
		 */
		public boolean isSet(int x, int y, byte b) {
			return (data[x][y] & b) == b;
		}
		
		public boolean anySet(int x, int y, byte b) {
			return (data[x][y] & b) != 0;
		}
		
		public boolean isEmpty(int x, int y) {
			return data[x][y] == EMPTY;
		}
		
		/**
		 * The footprint starts at (x, z) and spans width by depth, but only one cell is probed per
		 * side: the cell just before x or z, or just past x+width-1 or z+depth-1, in row z or
		 * column x. A side off the grid edge is skipped. The test uses isSet, so type may combine
		 * type and flag bits.
		 */
		public Array<Direction> getAdjacent(int x, int z, int width, int depth, byte type) {
			adjacent.clear();
			
			if (z - 1 >= 0 && isSet(x, z - 1, type)) {
				adjacent.add(Direction.North);
			}
			if (x - 1 >= 0 && isSet(x - 1, z, type)) {
				adjacent.add(Direction.West);
			}
			if (z + depth < size && isSet(x, z + depth, type)) {
				adjacent.add(Direction.South);
			}
			if (x + width < size && isSet(x + width, z, type)) {
				adjacent.add(Direction.East);
			}
			
			return adjacent;
		}
	}
}
