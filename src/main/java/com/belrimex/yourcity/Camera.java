/*
 * Perspective camera whose per-frame update first lets an optional component move it, then
 * recomputes the frustum and a bounding sphere around the visible volume. Rotation is stored as
 * two angles. Whenever either angle changes, the view is rebuilt from a fixed forward and up
 * vector, so the angles are absolute rather than incremental. View distance and field of view come
 * from the game preferences.
 */
package com.belrimex.yourcity;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Sphere;

public class Camera extends PerspectiveCamera {

	public static interface CameraComponent {
		public void update(Camera camera, float delta);

		public void reset();
	}

	public final Sphere sphere = new Sphere(new Vector3(), 0);
	private final Vector3 tmpVec3 = new Vector3();
	private float xRot, yRot;
	private CameraComponent cameraComponent;

	public Camera(CameraComponent cameraComponent) {
		this.cameraComponent = cameraComponent;
		near = 5;
		loadPrefs();
	}

	public Camera() {
	}

	public void loadPrefs() {
		far = Game.preferences.getViewDst();
		fieldOfView = Game.preferences.getFov();
	}

	public void update(float delta) {
		if (cameraComponent != null) {
			cameraComponent.update(this, delta);
		}
		update();
	}

	@Override
	public void update() {
		super.update();
		sphere.center
				.set(position)
				.add(tmpVec3.set(direction).scl((far - near + near / 2) / 2));
		// The radius reaches frustum plane point 4, a far-plane corner, so this must run after
		// super.update() has refreshed the frustum.
		sphere.radius = sphere.center.dst(frustum.planePoints[4]);
	}

	public float getXRot() {
		return xRot;
	}

	public void setXRot(float xRot) {
		this.xRot = xRot;
		updateRot();
	}

	public float getYRot() {
		return yRot;
	}

	public void setYRot(float yRot) {
		this.yRot = yRot;
		updateRot();
	}

	private void updateRot() {
		direction.set(0, 0, -1);
		up.set(0, 1, 0);
		rotate(xRot, 1, 0, 0);
		rotate(yRot, 0, 1, 0);
	}

	public void resize(float width, float height) {
		viewportWidth = width;
		viewportHeight = height;
	}

	/**
	 * The cast throws if the component given to the constructor is not an AutoCameraComponent.
	 */
	public AutoCameraComponent getCameraComponent() {
		return (AutoCameraComponent) cameraComponent;
	}

	public void reset() {
		cameraComponent.reset();
	}

	@Override
	public String toString() {
		return position.toString();
	}
}
