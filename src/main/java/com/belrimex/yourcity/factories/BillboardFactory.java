/*
 * Builds billboard entities along a ground segment. constructBillboard splits the segment into
 * randomly sized panels, centres them and passes each to constructBillboard0. That method trims
 * the panel, picks a random height and one of three billboard types. Each type adds its face
 * geometry, then the shared black sides, base slab and light decals. All geometry for one entity
 * goes between begin() and end() of EntityBuilder. The helpers overwrite the inherited scratch
 * vectors tmp1–tmp3 and v3tmp1–v3tmp2, so each value must be read before the next helper runs.
 */
package com.belrimex.yourcity.factories;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;
import com.belrimex.yourcity.DecalDrawable;
import com.belrimex.yourcity.Entity;
import com.belrimex.yourcity.Game;
import com.belrimex.yourcity.MeshLibrary;
import com.belrimex.yourcity.RotBillboardComponent;
import com.belrimex.yourcity.SlidingBillboardComponent;
import com.belrimex.yourcity.TextureType;
import com.belrimex.yourcity.utils.Utils;

public class BillboardFactory extends EntityBuilder<Entity> {
	
	public enum BillboardType {
		Standard,
		Rotating,
		Sliding;
		
		/**
		 * Each type has equal odds, since the index is drawn over all values.
		 */
		public static BillboardType random() {
			BillboardType[] values = BillboardType.values();
			return values[Game.rnd.nextInt(values.length)];
		}
	}
	
	private static final float BILLBOARD_THICKNESS = 0.5f;
	private static final float MIN_LENGTH = 12f;
	private static final float MAX_LENGTH = 16f;
	private static final float MIN_ASPECT = 8/3f;
	private static final float MAX_ASPECT = 2f;
	private static final int LIGHT_INTERVAL = 4;
	private static final float LIGHT_YOFFSET_SCALE = 0.1f;
	private static final float LIGHT_ZOFFSET = 1.5f;
	private static final float LENGTH_SCALE = 0.9f;
	private static final float LIGHT_SIZE = 2f;
	
	private static final Color color = new Color(0.8f, 0.8f, 0.8f, 1f);
	
	/**
	 * This list is reused across calls and cleared after being copied out, so the returned array
	 * is the caller's own.
	 */
	private Array<Entity> out = new Array<Entity>();
	private FloatArray lengthList = new FloatArray();
	private Vector2 v1 = new Vector2(), v2 = new Vector2(), dir = new Vector2();
	
	public BillboardFactory(MeshLibrary meshes) {
		super(meshes);
		setMesh(MeshLibrary.MeshType.PTT);
	}
	
	/**
	 * The height comes first in the argument list. For example, with length 30, one panel of 14
	 * leaves 16, a second of 13 leaves 3, which is under MIN_LENGTH, so the loop stops. The run is
	 * 27 and a pad of 1.5 goes at each end. A segment shorter than 12 gives an empty array.
	 */
	public Entity[] constructBillboard(float y1, float x1, float z1, float x2, float z2) {
		float length = Utils.dst(x1, z1, x2, z2);
		lengthList.clear();
		float run = 0;
		while (true) {
			float lengthLeft = length - run;
			if (lengthLeft < MIN_LENGTH) break;
			// Capping the upper bound at lengthLeft keeps run within length, so pad is never
			// negative.
			final float l = Game.rnd.nextFloat(MIN_LENGTH, Math.min(MAX_LENGTH, lengthLeft));
			run += l;
			lengthList.add(l);
		}
		
		float pad = (length - run) / 2;
		dir.set(x2 - x1, z2 - z1).nor();
		v1.set(dir).scl(pad).add(x1, z1);
		for (int i = 0; i < lengthList.size; i++) {
			float l = lengthList.items[i];
			
			v2.set(dir).scl(l).add(v1);
			out.add(constructBillboard0(y1, v1.x, v1.y, v2.x, v2.y));
			
			// Each panel starts where the previous one ended, so panels touch with no gap.
			v1.set(v2);
		}
		
		final Entity[] out0 = out.toArray(Entity.class);
		out.clear();
		return out0;
	}
	
	private Entity constructBillboard0(float y1, float x1, float z1, float x2, float z2) {
		begin();
		
		// Each end is pulled in by 5% (margin 0.05). For example, a 14-long panel keeps its middle
		// 12.6.
		final float margin = (1 - LENGTH_SCALE) / 2;
		tmp1.set(x1, z1).lerp(tmp3.set(x2, z2), margin);
		tmp2.set(x2, z2).lerp(tmp3.set(x1, z1), margin);
		x1 = tmp1.x; z1 = tmp1.y;
		x2 = tmp2.x; z2 = tmp2.y;
		// The panel bottom sits one unit above the given height.
		y1++;
		
		final float length = Utils.dst(x1, z1, x2, z2);
		float y2;
		float aspect = Game.rnd.nextFloat(MIN_ASPECT, MAX_ASPECT);
		float height = length / aspect;
		y2 = y1 + height;
		
		final BillboardType type = BillboardType.random();
		switch (type) {
		case Standard:
			constructStandard(x1, y1, z1, x2, y2, z2); break;
		case Rotating:
			constructRotating(x1, y1, z1, x2, y2, z2); break;
		case Sliding:
			constructSliding(x1, y1, z1, x2, y2, z2); break;
		}
		
		// The box spans only the face corners computed here and is set before compile.
		_box.set(Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2), Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2));
		final Entity billboard = compile(Entity.class);
		billboard.setColor(color);
		
		end();
		return billboard;
	}
	
	/**
	 * Two faces share the edge. The first covers it fully, and the second has all four vertices on
	 * the x2 edge, so it draws nothing until SlidingBillboardComponent changes it. The component
	 * gets both draw calls and the endpoints.
	 */
	private void constructSliding(float x1, float y1, float z1, float x2, float y2, float z2) {
		setMesh(MeshLibrary.MeshType.PTT_D);
		Texture[] tex0 = new Texture[]{Game.textures.nextUserTexture(), Game.textures.get(TextureType.Billboard_Lights)};
		Texture[] tex1 = new Texture[]{Game.textures.nextUserTexture(tex0[0]), Game.textures.get(TextureType.Billboard_Lights)};
		addPrimitive(GL20.GL_TRIANGLE_STRIP, tex0, 
				x1, y1, z1, 1, 1, 1, 1,
				x1, y2, z1, 1, 0, 1, 0,
				x2, y1, z2, 0, 1, 0, 1,
				x2, y2, z2, 0, 0, 0, 0);
		// getLastDrawCall is read straight after each addPrimitive, to keep the handle of that
		// particular strip.
		final Entity.DrawCall d1 = getLastDrawCall();
		
		// Second face starts collapsed at the far edge
		addPrimitive(GL20.GL_TRIANGLE_STRIP, tex1, 
				x2, y1, z2, 0, 1, 0, 1,
				x2, y2, z2, 0, 0, 0, 0,
				x2, y1, z2, 0, 1, 0, 1,
				x2, y2, z2, 0, 0, 0, 0);
		final Entity.DrawCall d2 = getLastDrawCall();
		
		final SlidingBillboardComponent sliding = new SlidingBillboardComponent(x1, z1, x2, z2, d1, d2);
		addComponent(sliding);
		
		constructSides(x1, y1, z1, x2, y2, z2);
		
		constructBase(y1, x1, z1, x2, z2);
		
		constructLights(x1, y1, z1, x2, y2, z2, Game.rnd.nextBoolean());
	}
	
	/**
	 * The edge is cut into square cells of side BILLBOARD_THICKNESS. Each cell has two faces: one
	 * along the edge and one turned 90°. Both rotate about the vertical axis through the cell
	 * centre. Every draw call is handed to RotBillboardComponent.
	 */
	private void constructRotating(float x1, float y1, float z1, float x2, float y2, float z2) {
		setMesh(MeshLibrary.MeshType.PTT);
		Texture[] tex0 = new Texture[]{Game.textures.nextUserTexture(), Game.textures.get(TextureType.Billboard_Scanlines)};
		Texture[] tex1 = new Texture[]{Game.textures.nextUserTexture(tex0[0]), Game.textures.get(TextureType.Billboard_Scanlines)};
		
		final Vector2 unitVec = tmp3.set(x2 - x1, z2 - z1).nor();
		final float size = BILLBOARD_THICKNESS;
		final float length = Utils.dst(x1, z1, x2, z2);
		// For example, length 12.6 gives 25 segments and an offcut of 0.1, so the start moves 0.05
		// along the edge and the end is recomputed from it.
		final int segments = (int)(length / size);
		final float offcut = length - segments * size;
		
		// Center the segments along the edge
		final Vector2 adjustment = tmp1.set(unitVec).scl(offcut / 2);
		x1 += adjustment.x;
		z1 += adjustment.y;
		final Vector2 lenVec = tmp1.set(unitVec).scl(segments * size);
		x2 = x1 + lenVec.x;
		z2 = z1 + lenVec.y;
		
		final Vector2 segVec = tmp1.set(unitVec).scl(size);
		final Vector2 perp = tmp2.set(unitVec).rotate(90).scl(size);
		final Array<Entity.DrawCall> drawCalls = new Array<Entity.DrawCall>();
		final Vector3 axis = v3tmp2.set(0, 1, 0);
		float xx1 = x1;
		float zz1 = z1;
		for (int i = 0; i < segments; i++) {
			// The centre is the middle of the square spanned by segVec and perp, at the base
			// height.
			final Vector3 center = v3tmp1.set(xx1 + (segVec.x + perp.x) / 2, y1, zz1 + (segVec.y + perp.y) / 2);
			final float xx2 = xx1 + segVec.x;
			final float zz2 = zz1 + segVec.y;
			// Segment i takes u from 1-i/n down to 1-(i+1)/n, so together the segments show one
			// whole texture. For example, with n = 25 and i = 0, u runs from 1 to 0.96.
			final float u1 = 1 - (float)i / segments;
			final float u2 = u1 - 1f / segments;
			
			addPrimitive(GL20.GL_TRIANGLE_STRIP, tex0, 
					xx1, y1, zz1, u1, 1, u1, 1,
					xx1, y2, zz1, u1, 0, u1, 0,
					xx2, y1, zz2, u2, 1, u2, 1,
					xx2, y2, zz2, u2, 0, u2, 0);
			final Entity.DrawCall d1 = getLastDrawCall();
			d1.rotation = new Entity.DrawCall.Rotation(center, axis, 0);
			drawCalls.add(d1);
			
			// The turned face uses the same u slice of the second texture, so its segment shows
			// the matching strip of the other image.
			addPrimitive(GL20.GL_TRIANGLE_STRIP, tex1, 
					xx2, y1, zz2, u1, 1, u1, 1,
					xx2, y2, zz2, u1, 0, u1, 0,
					xx2 + perp.x, y1, zz2 + perp.y, u2, 1, u2, 1,
					xx2 + perp.x, y2, zz2 + perp.y, u2, 0, u2, 0);
			final Entity.DrawCall d2 = getLastDrawCall();
			d2.rotation = new Entity.DrawCall.Rotation(center, axis, 0);
			drawCalls.add(d2);
			
			xx1 += segVec.x;
			zz1 += segVec.y;
		}
		
		final RotBillboardComponent rot = new RotBillboardComponent(drawCalls.toArray(Entity.DrawCall.class));
		addComponent(rot);
		
		// The sides and base use the recentred endpoints, so they match the segment row and not
		// the trimmed panel.
		constructSides(x1, y1, z1, x2, y2, z2);

		constructBase(y1, x1, z1, x2, z2);
		
		constructLights(x1, y1, z1, x2, y2, z2, Game.rnd.nextBoolean());
	}
	
	private void constructStandard(float x1, float y1, float z1, float x2, float y2, float z2) {
		setMesh(MeshLibrary.MeshType.PTT);
		Texture[] tex = new Texture[]{Game.textures.nextUserTexture(), Game.textures.get(TextureType.Billboard_Lights)};
		addPrimitive(GL20.GL_TRIANGLE_STRIP, tex, 
				x1, y1, z1, 1, 1, 1, 1,
				x1, y2, z1, 1, 0, 1, 0,
				x2, y1, z2, 0, 1, 0, 1,
				x2, y2, z2, 0, 0, 0, 0);
		
		constructSides(x1, y1, z1, x2, y2, z2);
		
		constructBase(y1, x1, z1, x2, z2);
		
		constructLights(x1, y1, z1, x2, y2, z2, Game.rnd.nextBoolean());
	}
	
	private void constructSides(float x1, float y1, float z1, float x2, float y2, float z2) {
		// tmp1 is the panel normal scaled to the thickness. The first strip wraps the far end, the
		// back and the near end, and the second strip caps the top.
		tmp1.set(x2 - x1, z2 - z1).nor().rotate(90).scl(BILLBOARD_THICKNESS);
		addPrimitive(GL20.GL_TRIANGLE_STRIP, TextureType.Black, 
				x2, y1, z2, 0, 0, 0, 0,
				x2, y2, z2, 0, 0, 0, 0,
				x2 + tmp1.x, y1, z2 + tmp1.y, 0, 0, 0, 0,
				x2 + tmp1.x, y2, z2 + tmp1.y, 0, 0, 0, 0,
				x1 + tmp1.x, y1, z1 + tmp1.y, 0, 0, 0, 0,
				x1 + tmp1.x, y2, z1 + tmp1.y, 0, 0, 0, 0,
				x1, y1, z1, 0, 0, 0, 0,
				x1, y2, z1, 0, 0, 0, 0);
		
		addPrimitive(GL20.GL_TRIANGLE_STRIP, TextureType.Black,
				x1, y2, z1, 0, 0, 0, 0,
				x1 + tmp1.x, y2, z1 + tmp1.y, 0, 0, 0, 0,
				x2, y2, z2, 0, 0, 0, 0,
				x2 + tmp1.x, y2, z2 + tmp1.y, 0, 0, 0, 0);
	}
	
	private void constructBase(float y, float x1, float z1, float x2, float z2) {
		// The near corner moves back by the thickness and the far corner forward by LIGHT_ZOFFSET.
		// constructCube treats the two as opposite corners of an axis-aligned box, so the slab
		// spans their x and z range and sits just below y.
		tmp1.set(x2 - x1, z2 - z1).nor().rotate(90).scl(BILLBOARD_THICKNESS);
		tmp2.set(x2 - x1, z2 - z1).nor().rotate(-90).scl(LIGHT_ZOFFSET);
		x1 += tmp1.x;
		x2 += tmp2.x;
		z1 += tmp1.y;
		z2 += tmp2.y;
		float y1 = y - BILLBOARD_THICKNESS;
		float y2 = y;
		constructCube(x1, y1, z1, x2, y2, z2);
	}
	
	private void constructLights(float x1, float y1, float z1, float x2, float y2, float z2, boolean bottom) {
		final float length = Utils.dst(x1, z1, x2, z2);
		// For example, length 12.6 truncates to 12, giving 12/4+1 = 4 lights. The leftover 0.6 is
		// split, so they sit at 0.3, 4.3, 8.3 and 12.3 along the edge.
		final int num = (int)length / LIGHT_INTERVAL + 1;
		float yOff;
		if (bottom) yOff = LIGHT_YOFFSET_SCALE;
		else		yOff = 1 - LIGHT_YOFFSET_SCALE;
		final float y = y1 + (y2 - y1) * yOff;
		
		tmp1.set(x2 - x1, z2 - z1).nor();
		tmp2.set(tmp1).rotate(-90).scl(LIGHT_ZOFFSET);
		for (int i = 0; i < num; i++) {
			float l = i * LIGHT_INTERVAL;
			l += length % LIGHT_INTERVAL / 2;
			constructLight(tmp1.x * l + x1 + tmp2.x, y, tmp1.y * l + z1 + tmp2.y, LIGHT_SIZE);
		}
	}
	
	private void constructLight(float x, float y, float z, float size) {
		// GL_ONE/GL_ONE blending adds the light texture onto whatever lies behind it.
		final DecalDrawable decal = new DecalDrawable(size, size, new TextureRegion(Game.textures.get(TextureType.Light)), GL20.GL_ONE, GL20.GL_ONE, DecalDrawable.ComponentType.FollowCam);
		decal.setPosition(x, y, z);
		addDecal(decal);
	}
	
	private void constructCube(float x1, float y1, float z1, float x2, float y2, float z2) {
		// The wall strip repeats its first two vertices at the end to close the fourth side. The
		// next two strips are the top and bottom faces.
		addPrimitive(GL20.GL_TRIANGLE_STRIP, TextureType.Black, 
				x1, y1, z1, 0, 0, 0, 0,
				x1, y2, z1, 0, 0, 0, 0,
				x2, y1, z1, 0, 0, 0, 0,
				x2, y2, z1, 0, 0, 0, 0,
				x2, y1, z2, 0, 0, 0, 0,
				x2, y2, z2, 0, 0, 0, 0,
				x1, y1, z2, 0, 0, 0, 0,
				x1, y2, z2, 0, 0, 0, 0,
				x1, y1, z1, 0, 0, 0, 0,
				x1, y2, z1, 0, 0, 0, 0);
		
		addPrimitive(GL20.GL_TRIANGLE_STRIP, TextureType.Black,
				x1, y2, z1, 0, 0, 0, 0,
				x1, y2, z2, 0, 0, 0, 0,
				x2, y2, z1, 0, 0, 0, 0,
				x2, y2, z2, 0, 0, 0, 0);
		
		addPrimitive(GL20.GL_TRIANGLE_STRIP, TextureType.Black,
				x1, y1, z2, 0, 0, 0, 0,
				x1, y1, z1, 0, 0, 0, 0,
				x2, y1, z2, 0, 0, 0, 0,
				x2, y1, z1, 0, 0, 0, 0);
	}
	
}
