/*
 * Collects draw calls, decals, components and a bounding box for one entity, then compile() turns
 * them into a new instance of T. Vertices go straight into the vertex array of the mesh picked by
 * setMesh, and each primitiveStart/primitiveEnd pair records a draw call as a start vertex and a
 * vertex count in that array. Calls must run in this order: begin, then primitives, decals and
 * components, then compile, then end. The flags throw IllegalStateException when that order is
 * broken, and end clears the lists but leaves the vertices in the mesh.
 */
package com.belrimex.yourcity.factories;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Sphere;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;
import com.belrimex.yourcity.Component;
import com.belrimex.yourcity.DecalDrawable;
import com.belrimex.yourcity.Entity;
import com.belrimex.yourcity.Game;
import com.belrimex.yourcity.MeshLibrary;
import com.belrimex.yourcity.TextureType;
import com.belrimex.yourcity.utils.MyBoundingBox;

public class EntityBuilder<T extends Entity> {
	
	private   final Array<Entity.DrawCall> _drawCalls  = new Array<>();
	private   final Array<DecalDrawable>   _decals     = new Array<>();
	private   final Array<Component>       _components = new Array<>();
	/**
	 * Subclasses set this box before compile, which copies it into a new BoundingBox.
	 */
	protected final MyBoundingBox          _box        = new MyBoundingBox();
	/**
	 * The open draw call, non-null only between primitiveStart and primitiveEnd.
	 */
	private         Entity.DrawCall        _drawCall;
	private         boolean                _primitiving;
	private         boolean                _constructing;
	
	
	/**
	 * Scratch vectors for subclasses, so their values do not last across calls.
	 */
	protected Vector2       tmp1    = new Vector2();
	protected Vector2       tmp2    = new Vector2();
	protected Vector2       tmp3    = new Vector2();
	protected Vector3       v3tmp1  = new Vector3();
	protected Vector3       v3tmp2  = new Vector3();
	protected MyBoundingBox boxTmp  = new MyBoundingBox();
	
	/**
	 * Alias of the current mesh's own vertex array, so every entity built on one mesh appends to
	 * the same array.
	 */
	private FloatArray                verts;
	/**
	 * The index math divides by this, so each vertex must add exactly vertSize floats.
	 */
	protected int                       vertSize;
	private   MeshLibrary.MeshWrapper mesh;
	private   MeshLibrary             meshes;
	
	
	public EntityBuilder(MeshLibrary meshLibrary) {
		this.meshes = meshLibrary;
	}
	
	
	protected void begin() {
		if (_constructing) {
			throw new IllegalStateException("begin called before end");
		}
		_constructing = true;
	}
	
	
	protected void end() {
		if (!_constructing) {
			throw new IllegalStateException("end called before begin");
		}
		if (_primitiving) {
			throw new IllegalStateException("end called before primitiveEnd");
		}
		_constructing = false;
		// Clearing here gives the next begin empty lists; compile has already copied them into
		// arrays.
		reset();
	}
	
	
	protected void reset() {
		_drawCalls.clear();
		_decals.clear();
		_components.clear();
		_box.clr();
	}
	
	
	/**
	 * This must run before primitiveStart, since verts and vertSize come from the mesh.
	 */
	private void setMesh(MeshLibrary.MeshWrapper mesh) {
		this.mesh = mesh;
		verts = mesh.verts;
		vertSize = mesh.type.vertSize;
	}
	
	
	protected void setMesh(MeshLibrary.MeshType meshType) {
		setMesh(meshes.getMesh(meshType));
	}
	
	
	protected void primitiveStart(int glPrimitiveType, Texture... textures) {
		if (!_constructing) {
			throw new IllegalStateException("begin must be called before primitiveStart");
		}
		if (textures == null) {
			throw new IllegalArgumentException("texture can not be null");
		}
		_primitiving = true;
		// The start vertex is the count already in the mesh, e.g. 40 floats with vertSize 5 gives
		// index 8.
		int index = verts.size / vertSize;
		_drawCall = new Entity.DrawCall(glPrimitiveType, index, textures);
		_drawCall.mesh = mesh;
	}
	
	
	protected void primitiveStart(int glPrimitiveType, TextureType textureType) {
		primitiveStart(glPrimitiveType, Game.textures.get(textureType));
	}
	
	
	protected void primitiveEnd() {
		if (!_primitiving) {
			throw new IllegalStateException("primitiveStart must be called before primitiveEnd");
		}
		// The count is the vertices added since primitiveStart, e.g. 60 floats / 5 = 12, minus
		// index 8, gives 4.
		_drawCall.length = (verts.size / vertSize) - _drawCall.index;
		_drawCalls.add(_drawCall);
		_drawCall = null;
		_primitiving = false;
	}
	
	
	protected void addPrimitive(int glPrimitiveType, Texture texture, float... verts) {
		primitiveStart(glPrimitiveType, texture);
		addVert(verts);
		primitiveEnd();
	}
	
	
	protected void addPrimitive(int glPrimitiveType, Texture[] texture, float... verts) {
		primitiveStart(glPrimitiveType, texture);
		addVert(verts);
		primitiveEnd();
	}
	
	
	protected void addPrimitive(int glPrimitiveType, TextureType textureType, float... verts) {
		addPrimitive(glPrimitiveType, Game.textures.get(textureType), verts);
	}
	
	
	protected void addDecal(DecalDrawable decal) {
		_decals.add(decal);
	}
	
	
	/**
	 * Empty decal or component lists leave those entity fields untouched, while draw calls are
	 * always set.
	 */
	protected T compile(Class<T> t) {
		if (!_constructing) {
			throw new IllegalStateException("begin must be called before compile");
		}
		if (_primitiving) {
			throw new IllegalStateException("compile called before primitiveEnd");
		}
		
		T entity = null;
		try {
			entity = t.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		entity.drawCalls = _drawCalls.toArray(Entity.DrawCall.class);
		if (_decals.size != 0) {
			entity.decals = _decals.toArray(DecalDrawable.class);
		}
		if (_components.size != 0) {
			entity.components = _components.toArray(Component.class);
		}
		BoundingBox box = new BoundingBox(_box);
		entity.box = box;
		Vector3 center = box.getCenter();
		// The radius runs from the centre to a corner, half the box diagonal: a 0..4 cube gives
		// centre (2,2,2) and radius √12 ≈ 3.46.
		entity.sphere = new Sphere(center, box.getCorners()[0].dst(center));
		return entity;
	}
	
	
	protected void addVert(float v) {
		if (!_primitiving) {
			throw new IllegalStateException("primitiveStart must be called before addVert");
		}
		verts.add(v);
	}
	
	
	protected void addVert(float... v) {
		if (!_primitiving) {
			throw new IllegalStateException("primitiveStart must be called before addVert");
		}
		verts.addAll(v);
	}
	
	
	protected void addComponent(Component component) {
		_components.add(component);
	}
	
	
	/**
	 * At least one primitiveEnd must have run since the last reset.
	 */
	protected Entity.DrawCall getLastDrawCall() {
		return _drawCalls.get(_drawCalls.size - 1);
	}
	
}
