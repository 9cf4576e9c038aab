/*
 * Drives the parent Camera from input each frame. WASD and touch move it, Space and left Ctrl
 * raise and lower it, left Shift slows it, and mouse motion turns it. The speed chosen at the
 * start of update is the one the move methods read.
 */
package com.belrimex.yourcity;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.math.Vector3;

public class ManualCameraComponent implements Camera.CameraComponent {

	private static final float LOOKSPEED = 160f;
	private static final float WALKSPEED = 10f;
	private static final float MOVESPEED = 160f;
	private float speed;
	private final Vector3 tmpVec3 = new Vector3();
	
	public ManualCameraComponent() {}

	@Override
	public void update(Camera parent, float delta) {
		
		if (Gdx.input != null) {
			// position changes
			if (Gdx.input.isKeyPressed(Keys.SHIFT_LEFT))
				speed = WALKSPEED;
			else
				speed = MOVESPEED;
			
			if (Gdx.input.isKeyPressed(Keys.W))
				moveForward(parent, delta);
			
			if (Gdx.input.isKeyPressed(Keys.A))
				moveSideways(parent, delta);
			
			// S reuses moveForward with a negated delta, so it exactly reverses W.
			if (Gdx.input.isKeyPressed(Keys.S))
				moveForward(parent, -delta);
			
			if (Gdx.input.isKeyPressed(Keys.D))
				moveSideways(parent, -delta);
			
			// touch pointers 2 and 1
			if (Gdx.input.isTouched(2))
				moveForward(parent, -delta);
			else if (Gdx.input.isTouched(1))
				moveForward(parent, delta);
			
			if (Gdx.input.isKeyPressed(Keys.SPACE))
				moveUp(parent, delta);
			
			if (Gdx.input.isKeyPressed(Keys.CONTROL_LEFT))
				moveUp(parent, -delta);
			
			// rotational changes
			
			int mdx = Gdx.input.getDeltaX();
			// Mouse deltas are pixels since the last frame and are not scaled by frame time.
			int mdy = Gdx.input.getDeltaY();

			if (mdx != 0)
				rotateY(parent, -mdx);
			if (mdy != 0)
				rotateX(parent, -mdy);
		}
	}
	
	public void moveForward(Camera parent, float delta) {
		// Follows the full view direction, pitch included, so moving forward while looking down
		// also lowers the camera.
		parent.position.add(tmpVec3.set(parent.direction).scl(delta * speed));
	}
	
	/**
	 * Strafes at right angles to the yaw, in degrees, and never changes height. At yRot 0, sin(90)
	 * is 1 and cos(90) is 0, so a positive delta (A) moves only along negative x.
	 */
	public void moveSideways(Camera parent, float delta) {
		float yRot = parent.getYRot();
		parent.position.x -= speed * delta * (float) Math.sin(Math.toRadians(yRot + 90));
		parent.position.z -= speed * delta * (float) Math.cos(Math.toRadians(yRot + 90));
	}
	
	public void moveUp(Camera parent, float delta) {
		parent.position.y += delta * speed;
	}
	
	public void rotateY(Camera parent, int mdx) {
		float yRot = parent.getYRot();
		// Each mouse pixel turns the view by 0.16 degrees, so 100 pixels gives 16 degrees.
		yRot += 0.16f * mdx;
		parent.setYRot(yRot);
	}
	
	public void rotateX(Camera parent, int mdy) {
		float xRot = parent.getXRot();
		xRot += 0.16f * mdy;
		// Keeps pitch within ±85 degrees. For example, 80 plus 0.16*50 would give 88 and is
		// clamped to 85.
		if (xRot > 85) {
			xRot = 85;
		}
		if (xRot < -85) {
			xRot = -85;
		}
		parent.setXRot(xRot);
	}

	@Override
	public void reset() {}

}
