/*
 * Additive headlight decal that drives along one axis at a set speed. It shows a light front
 * colour when heading toward the camera and a red rear colour otherwise. Each update moves it by
 * velocity times delta in its direction and compares its position with the camera's on that axis.
 * It swaps the colour only when that facing flips, and then runs the base decal update.
 */
package com.belrimex.yourcity;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.belrimex.yourcity.factories.ColorFactory;
import com.belrimex.yourcity.utils.MyRandom;

public class Car extends DecalDrawable {

	private static final float SIZE = 4;

	private float velocity;
	private Direction direction = Direction.North;
	private boolean frontFace;
	private boolean lastFrontFace;
	private final Color frontColor = ColorFactory.nextLightColor();
	private final Color rearColor;

	public Car() {
		super(SIZE, SIZE, new TextureRegion(Game.textures
				.get(TextureType.HeadLight)), GL20.GL_ONE, GL20.GL_ONE,
				ComponentType.FollowCam);
		MyRandom rnd = Game.rnd;
		// A hue of 0 to 0.04 with high saturation and mid lightness keeps every rear light in the
		// red range.
		rearColor = ColorFactory.hslToRgb(rnd.nextFloat(0, 0.04f),
				rnd.nextFloat(0.8f, 1), rnd.nextFloat(0.4f, 0.6f));
		setColor(rearColor);
	}

	@Override
	public void update(float delta) {
		// Update position
		Camera camera = Game.camera;
		Vector3 camPos = camera.position;
		switch (direction) {
		case North:
			// Moving toward -z, the car shows its front when the camera is level with it or ahead
			// of it (smaller or equal z); a camera at larger z sees the rear.
			position.z -= velocity * delta;
			if (camPos.z > position.z) {
				frontFace = false;
			} else {
				frontFace = true;
			}
			break;
		case West:
			position.x -= velocity * delta;
			if (camPos.x > position.x) {
				frontFace = false;
			} else {
				frontFace = true;
			}
			break;
		case South:
			position.z += velocity * delta;
			if (camPos.z < position.z) {
				frontFace = false;
			} else {
				frontFace = true;
			}
			break;
		case East:
			position.x += velocity * delta;
			if (camPos.x < position.x) {
				frontFace = false;
			} else {
				frontFace = true;
			}
			break;
		default:
		}

		// Update sprite color
		updated = false;
		// lastFrontFace starts false to match the rear colour set in the constructor, so setColor
		// is only called on the frame the facing changes.
		if (lastFrontFace != frontFace) {
			if (frontFace) {
				setColor(frontColor);
			} else {
				setColor(rearColor);
			}
			lastFrontFace = frontFace;
		}

		super.update(delta);
	}

	public float getVelocity() {
		return velocity;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	public Direction getDirection() {
		return direction;
	}

	public void setVelocity(float velocity) {
		this.velocity = velocity;
	}
}
