package com.belrimex.yourcity;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Sphere;

/**
 * Basic object which can be composed of a number of 3D elements as well as 2D billboards.
 */
public class Entity {
	public Component[]	components;
	public DecalDrawable[] decals;
	public DrawCall[]	drawCalls;
	public BoundingBox	box;
	public Sphere		sphere;
	public byte			value;
	
	/**
	 * Entities use the box/frustum test unless setCullStrategy changes it.
	 */
	private CullStrategy cull = BoxCullStrategy.instance;

	/**
	 * Updates this entity
	 * @param delta time difference in seconds since the last and current frames
	 */
	public void update(float delta) {
		if (components != null) {
			for (Component c : components)
				c.update(delta, this);
		}		
		if (decals != null) {
			for (DecalDrawable d : decals)
				d.update(delta);
		}
	}
	
	/**
	 * @return	the first mesh associated with this object
	 */
	public Mesh getMesh() {
		// Requires drawCalls to be non-null and non-empty.
		return drawCalls[0].mesh.mesh;
	}
	
	/**
	 * Only fills draw calls that have no color yet, so existing colors are kept. The same Color
	 * object is shared by every filled draw call.
	 */
	public void setColor(Color color) {
		for (DrawCall d : drawCalls) {
			if (d.color == null)
				d.color = color;
		}
	}
	
	/**
	 * Evaluates whether the entity is visible by the specified camera
	 * @param camera
	 */
	public boolean isVisible(Camera camera) {
		return cull.isVisible(camera, this);
	}

	/**
	 * There is no default case. An unhandled type leaves the current strategy in place.
	 */
	public void setCullStrategy(CullStrategyType type) {
		switch (type) {
			case Box:
				cull = BoxCullStrategy.instance;
				break;
			case ManDist:
				cull = ManDistCullStrategy.instance;
				break;
		}
	}
	
	private interface CullStrategy {
		boolean isVisible(Camera camera, Entity parent);
	}
	
	public enum CullStrategyType {
		Box,
		ManDist,
	}
	
	public static class BoxCullStrategy implements CullStrategy {
		public static final BoxCullStrategy instance = new BoxCullStrategy();
		
		@Override
		public boolean isVisible(Camera camera, Entity parent) {
			final Sphere s = parent.sphere;
			
			// Cheaper sphere tests come before the box test. An entity whose box contains the
			// camera is treated as not visible.
			return camera.sphere.overlaps(s) && 
					camera.frustum.sphereInFrustum(s.center, s.radius) && 
					camera.frustum.boundsInFrustum(parent.box) && 
					!parent.box.contains(camera.position);
		}
	}
	
	public static class ManDistCullStrategy implements CullStrategy {
		private static final int W = 4;
		public static final ManDistCullStrategy instance = new ManDistCullStrategy();
		
		/**
		 * distance and axisPass are static, so they apply to every entity that uses this strategy.
		 */
		private static float distance	= 160f;
		private static boolean axisPass	= true;
		
		@Override
		public boolean isVisible(Camera camera, Entity parent) {
			final Vector3 c = camera.position;
			final Vector3 v = parent.box.getCenter();
			// Rejects entities whose x/z Manhattan distance from the camera exceeds 160. With
			// axisPass set, an entity within 4 units of the camera on x or z is still passed to
			// the box test. For example, camera (0,0,0) and center (200,y,2) give a distance of
			// 202, yet it stays a candidate because |z| < 4.
			return (Math.abs(c.x - v.x) + Math.abs(c.z - v.z) > distance) && 
					(!axisPass || (!(v.x > c.x - W && v.x < c.x + W) && 
								   !(v.z > c.z - W && v.z < c.z + W)))?
					false:BoxCullStrategy.instance.isVisible(camera, parent);
		}

		public static void setAxisPass(boolean value) {
			axisPass = value;
		}
	}
	
	/**
	 * Draw call packet for a Entity
	 */
	public static class DrawCall {
		public MeshLibrary.MeshWrapper	mesh;
		public Color		color;
		public Texture[]	texture;
		public Rotation		rotation;
		public int			primitive;
		public int			index;
		public int			length;
		public boolean		enabled		= true;
		
		/**
		 * Creates a DrawCall with the specified parameters
		 * @param primitive the OpenGL ES primitive
		 * @param index
		 * @param length
		 * @param texture
		 */
		public DrawCall(int primitive, int index, int length, Texture... texture) {
			this.primitive = primitive;
			this.index = index;
			this.length = length;
			this.texture = texture;
		}		
		
		/**
		 * Creates a DrawCall with the specified parameters and the length defaulting to 0.
		 * @param primitive the OpenGL ES primitive
		 * @param index
		 * @param texture
		 */
		public DrawCall(int primitive, int index, Texture... texture) {
			// Length defaults to 0.
			this(primitive, index, 0, texture);
		}
		
		@Override
		public String toString() {
			return new StringBuilder()
					.append('[')
					.append(texture==null?"none":Integer.toString(texture.hashCode()))
					.append(", ")
					.append(index)
					.append(", ")
					.append(length)
					.append(']').toString();
		}
		
		public static class Rotation {
			public final Vector3 center	= new Vector3();
			public final Vector3 axis	= new Vector3();
			public float angle;
			
			/**
			 * Specifies the rotation attributes for the DrawCall
			 * @param center position of the rotation's origin
			 * @param axis	 axis along which the model is rotated
			 * @param angle	 angle about which the model is rotated 
			 */
			public Rotation(Vector3 center, Vector3 axis, float angle) {
				// The vectors are copied into this Rotation's own final vectors, so later changes
				// to the arguments do not affect it.
				this.center.set(center);
				this.axis.set(axis);
				this.angle = angle;
			}
		}

	}
}
