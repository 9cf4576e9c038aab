/*
 * Animates a billboard between two faces: even-indexed draw calls show face 0 and odd-indexed ones
 * show face 1. It cycles wait, rotate up, wait, rotate down, and both faces are enabled while
 * every call's rotation angle sweeps between 0 and 90. Every draw call must have a non-null
 * rotation.
 */
package com.belrimex.yourcity;

// Component of the rotating billboards
public class RotBillboardComponent implements Component {
	private static final float ROT_AMOUNT = 90f;

	private State state;
	private Entity.DrawCall[] drawCalls;

	private float timer;

	/**
	 * One full cycle lasts 5+2+5+2 = 14 units of delta.
	 */
	private enum State {
		Wait1(5f), RotateUp(2f), Wait2(5f), RotateDown(2f);

		State(float time) {
			this.time = time;
		}

		public float time;
		public State next;

		static {
			Wait1.next = RotateUp;
			RotateUp.next = Wait2;
			Wait2.next = RotateDown;
			RotateDown.next = Wait1;
		}
	}

	private void nextState() {
		state = state.next;

		// Switch textures
		switch (state) {
			case Wait1:
				setAngle(0f);
				enableTex(1, false);
				break;
			case RotateUp:
				enableTex(1, true);
				break;
			case Wait2:
				setAngle(ROT_AMOUNT);
				enableTex(0, false);
				break;
			case RotateDown:
				enableTex(0, true);
				break;
		}
	}

	public RotBillboardComponent(Entity.DrawCall[] drawCalls) {
		this.state = State.Wait1;
		this.drawCalls = drawCalls;
		// Starts at a random point within the first wait, so separate billboards are out of step.
		this.timer = Game.rnd.nextFloat() * state.time;

		enableTex(1, false);
	}

	@Override
	public void update(float delta, Entity parent) {
		// Update states
		timer += delta;
		// The loop handles a delta that spans more than one state. For example, timer 4.9 plus
		// delta 0.3 leaves RotateUp with timer 0.2.
		while (timer >= state.time) {
			timer -= state.time;
			nextState();
		}

		switch (state) {
			case RotateUp:
				updateRot();
				break;
			case RotateDown:
				updateRot();
				break;
		}
	}

	private void updateRot() {
		// At RotateUp timer 1 of 2 the angle is 45; at RotateDown timer 0.5 it is 90 - 22.5 =
		// 67.5.
		float angle = (timer / state.time) * ROT_AMOUNT;
		if (state == State.RotateDown)
			angle = ROT_AMOUNT - angle;
		setAngle(angle);
	}

	private void enableTex(int tex, boolean enabled) {
		for (int i = tex; i < drawCalls.length; i+=2)
			drawCalls[i].enabled = enabled;
	}

	private void setAngle(float angle) {
		for (int i = 0; i < drawCalls.length; i++)
			drawCalls[i].rotation.angle = angle;
	}
}
