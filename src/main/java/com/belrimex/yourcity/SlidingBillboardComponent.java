/*
 * Animates a billboard that alternates between two images by sliding a shared edge across it.
 * update drives a four-state cycle of waits and slides, rewrites the edge positions and colour
 * values of two draw calls in the parent mesh, and toggles which draw calls are enabled. The timer
 * starts at a random point in the first wait, so separate billboards move out of step.
 */
package com.belrimex.yourcity;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.math.Vector2;

import java.nio.FloatBuffer;

public class SlidingBillboardComponent implements Component {
	/**
	 * Durations are in seconds; next is assigned in the static block because a constant's
	 * constructor cannot refer to a later constant.
	 */
	private static enum State {
		Wait1(5f),
		SlideUp(2f),
		Wait2(5f),
		SlideDown(2f);
		public State next;
		public float time;
		
		static {
			Wait1.next = SlideUp;
			SlideUp.next = Wait2;
			Wait2.next = SlideDown;
			SlideDown.next = Wait1;
		}
		
		private State(float time) {
			this.time = time;
		}
	}
	
	private final Vector2
		startPoint = new Vector2(),
		endPoint = new Vector2(),
		lerp = new Vector2();
	
	private State state = State.Wait1;
	private float timer = Game.rnd.nextFloat() * State.Wait1.time;
	
	private Entity.DrawCall firstDraw, secondDraw;
	
	public SlidingBillboardComponent(float x1, float z1, float x2, float z2,
			Entity.DrawCall firstDraw, Entity.DrawCall secondDraw) {
		startPoint.set(x1, z1);
		endPoint.set(x2, z2);
		
		this.firstDraw = firstDraw;
		this.secondDraw = secondDraw;
	}
	
	@Override
	public void update(float delta, Entity parent) {
		timer += delta;
		// A loop rather than an if, so a large delta can pass through several states, each
		// carrying its leftover time forward.
		while (timer >= state.time) {
			timer -= state.time;
			nextState(parent);
		}
		
		switch (state) {
		case SlideUp:
		case SlideDown:
			updateRot(parent);
			break;
		default:
			break;
		}
	}
	
	private void updateRot(Entity parent) {
		// Progress through the slide runs from 0 to 1 and is reversed in SlideDown; for example,
		// 0.5 s into the 2 s SlideDown gives 0.75.
		float alpha = timer / state.time;
		if (state == State.SlideDown)
			alpha = 1f - alpha;
		setVerts(alpha, parent);
	}
	
	private void nextState(Entity parent) {
		state = state.next;
		
		// The incoming image is enabled when its slide starts, and the outgoing one is disabled
		// only once the slide ends.
		switch (state) {
		case Wait1:
			setVerts(0f, parent);
			secondDraw.enabled = false;
			break;
		case SlideUp:
			secondDraw.enabled = true;
			break;
		case Wait2:
			setVerts(1f, parent);
			firstDraw.enabled = false;
			break;
		case SlideDown:
			firstDraw.enabled = true;
			break;
		}
	}
	
	private void setVerts(float alpha, Entity parent) {
		Mesh mesh = parent.getMesh();
		// alpha 0 gives endPoint and alpha 1 gives startPoint.
		lerp.set(endPoint).lerp(startPoint, alpha);
		
		FloatBuffer verts = mesh.getVerticesBuffer();
		// Vertex size is in bytes; dividing by 4 gives floats per vertex.
		int size = mesh.getVertexSize() / 4;
		
		// Offsets from each start are 0 and 2 for position, 3 and 5 for colour, then 7, 9, 10 and
		// 12 for the following vertex, so they depend on the mesh's vertex layout.
		for (int i = 0; i < 2; i++) {
			// set start points for lines
			int index = ((i == 0) ? firstDraw.index + 2 : secondDraw.index) * size;
			
			// position
			verts.put(index, lerp.x);
			verts.put(index += 2, lerp.y);
			
			// color
			verts.put(++index, alpha);
			verts.put(index += 2, alpha);
			
			// right corner
			verts.put(index += 2, lerp.x);
			verts.put(index += 2, lerp.y);
			
			// color
			verts.put(++index, alpha);
			verts.put(index += 2, alpha);
		}
	}
}
