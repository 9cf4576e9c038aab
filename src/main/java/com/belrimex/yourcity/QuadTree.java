package com.belrimex.yourcity;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Sphere;
import com.badlogic.gdx.utils.Array;
import com.belrimex.yourcity.utils.MyBoundingBox;

public class QuadTree {
	
	/**
	 * divide stops once a quad is narrower than 65, so a root of 1024 splits through 512, 256 and
	 * 128 into leaves 64 wide.
	 */
	private static final int MIN_SIZE = 64;
	private static boolean perObjectCulling = true;
	
	private Sphere sphere;
	private MyBoundingBox box;
	private QuadTree[] children; //4 quadrants, ordered: top left, top right, bottom left, bottom right
	private Array<Entity> elements = new Array<Entity>();
	private final MyBoundingBox boxTmp = new MyBoundingBox();
	/**
	 * Visibility tests made by the last getVisible, counting each element tested and each child
	 * check; the root holds the total.
	 */
	public int numCulls;
	
	private QuadTree(MyBoundingBox box) {
		this.box = box;
		Vector3 center = box.getCenter();
		// The sphere encloses the box; its radius is the distance from the center to the min
		// corner.
		sphere = new Sphere(center, box.getCorners()[0].dst(center));
		// The whole tree is built eagerly down to the minimum size.
		divide();
	}
	
	public QuadTree(int size) {
		// Boxes start flat at y = 0 and grow upward as elements are inserted.
		this(new MyBoundingBox(new Vector3(0,0,0), new Vector3(size,0,size)));
	}
	
	public void divide() {
		if (box.getDimensions().x < MIN_SIZE+1) return;
		float nwx = box.min.x;
		float ctrx = (box.min.x + box.max.x)/2;
		float nex = box.max.x;
		float nnz = box.min.z;
		float ctrz = (box.min.z + box.max.z)/2;
		float sz = box.max.z;
		
		children = new QuadTree[4];
		
		MyBoundingBox bb = new MyBoundingBox(new Vector3(nwx, 0, nnz), new Vector3(ctrx, 0, ctrz));
		children[0] = new QuadTree(bb);
		bb = new MyBoundingBox(new Vector3(ctrx, 0, nnz), new Vector3(nex, 0, ctrz));
		children[1] = new QuadTree(bb);
		bb = new MyBoundingBox(new Vector3(nwx, 0, ctrz), new Vector3(ctrx, 0, sz));
		children[2] = new QuadTree(bb);
		bb = new MyBoundingBox(new Vector3(ctrx, 0, ctrz), new Vector3(nex, 0, sz));
		children[3] = new QuadTree(bb);
	}
	
	/** Whether the given bounding box is totally contained within the quad on the x and z axes.
	 * Will return false if the bounding box crosses the quad border.*/
	private boolean contains(BoundingBox box) {
		return (this.box.min.x <= box.min.x && box.max.x <= this.box.max.x && this.box.min.z <= box.min.z && box.max.z <= this.box.max.z);
	}
	
	/** Put given elements into lowest quad level containing its bounding box.
	 * This is a convenience method for calling {@link #insert(Entity)} on each element*/
	public void insert(Entity[] elements) {
		for (Entity e : elements)
			insert(e);
	}
	
	/** Put given element into the lowest existing quad containing its bounding box.*/
	public void insert(Entity element) {
		if (children != null) {
			for (QuadTree child : children) {
				// Children are tried in order and the first that fully contains the box wins; an
				// element straddling a boundary stays in this node.
				if (child.contains(element.box)) {
					child.insert(element);
					// Each parent grows after its child, so every ancestor's height covers its
					// descendants.
					updateBox(element.box.max.y);
					return;
				}
			}
		} 
		elements.add(element);
		updateBox(element.box.max.y);
	}
	
	/** Needs to be called to ensure shape remains accurate */
	private void updateBox(float maxY) {
		if (maxY > box.max.y) {
			box.setMaxY(maxY);
			Vector3 center = box.getCenter();
			sphere.center.set(center);
			// The sphere must follow every growth of the box, or culling would drop tall elements.
			sphere.radius = center.dst(box.getCorners()[0]);
		}
	}
	
	public int getVisible(Array<Entity> output, Camera camera) {
		output.clear();
		return getVisible0(output, camera);
	}
	
	private int getVisible0(Array<Entity> output, Camera camera)  {
		// Reset per node; each child's returned count is added to its parent's.
		numCulls = 0;
		if (perObjectCulling) {
			numCulls += elements.size;
			for (Entity element : elements) {
				if (element.isVisible(camera))
					output.add(element);
			}
		} else
			output.addAll(elements);

		if (children != null) {
			numCulls += 4;
			for (QuadTree child : children) {
				Sphere s = child.sphere;
				// The cheap sphere tests run first and short-circuit the box test; a rejected
				// child skips its whole subtree.
				if (camera.sphere.overlaps(s) && camera.frustum.sphereInFrustum(s.center, s.radius)
						&& camera.frustum.boundsInFrustum(child.box)) {
					numCulls += child.getVisible0(output, camera);
				}
			}
		}
		
		return numCulls;
	}
	
	/** Fetches area defined by bounding box, with given types */
	public void get(Array<Entity> output, float x1, float z1, float x2, float z2, byte[] values) {
		// Height spans 0 to Float.MAX_VALUE, so the query acts only on x and z.
		boxTmp.set(x1, 0, z1, x2, Float.MAX_VALUE, z2);
		get(output, boxTmp, values);
	}
	
	/** Fetches area defined by bounding box, with given types */
	public void get(Array<Entity> output, BoundingBox box, byte[] values) {
		output.clear();
		get0(output, box, values);
	}
	
	private void get0(Array<Entity> output, BoundingBox box, byte[] values) {
		for (Entity element : elements) {
			boolean match = false;
			for (byte value : values) {
				if (value == element.value) {
					match = true;
					break;
				}
			}
			// Elements must lie fully inside the query box and match one of the values; an empty
			// values array matches nothing.
			if (match && box.contains(element.box))
				output.add(element);
		}
		
		if (children != null) {
			for (QuadTree child : children) {
				// Children are searched only when their box intersects the query.
				if (box.intersects(child.box)) {
					child.get0(output, box, values);
				}
			}
		}
	}
	
	public int getElementCount() {
		int count = 0;
		count += elements.size;
		if (children != null) {
			for (QuadTree child : children)
				count += child.getElementCount();
		}
		return count;
	}
	
	public BoundingBox getBox() {
		// Returns the live box, so changing it alters this node's bounds.
		return box;
	}
	
	public Array<Entity> getElements() {
		return elements;
	}
	
	public QuadTree[] getChildren() {
		return children;
	}
	
	/**
	 * Static, so it switches culling for every tree at once.
	 */
	public static void togglePerObjectCulling() {
		perObjectCulling = !perObjectCulling;
		Gdx.app.log("QuadTree", "Per Object Culling: "+perObjectCulling);
	}
}
