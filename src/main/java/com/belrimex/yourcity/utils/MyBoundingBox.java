/*
 * Adds setters to the libGDX bounding box that take plain coordinates and return this type for
 * chaining. Both write into the existing min and max vectors and pass them back to the base set,
 * which rebuilds the box from them.
 */
package com.belrimex.yourcity.utils;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;

public class MyBoundingBox extends BoundingBox {
	private static final long serialVersionUID = 1L;
	
	public MyBoundingBox () {
		super();
	}
	
	public MyBoundingBox (BoundingBox bounds) {
		super(bounds);
	}
	
	public MyBoundingBox (Vector3 minimum, Vector3 maximum) {
		super(minimum, maximum);
	}
	
	public MyBoundingBox set (float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {	
		return (MyBoundingBox) set(min.set(minX, minY, minZ), max.set(maxX, maxY, maxZ));
	}
	
	public MyBoundingBox setMaxY (float maxY) {
		// Only the top changes; min and the x and z extents stay as they were.
		return (MyBoundingBox) set(min, max.set(max.x, maxY, max.z));
	}
}
