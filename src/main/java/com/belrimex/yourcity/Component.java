package com.belrimex.yourcity;

/**
 * Per-entity behaviour. The owning entity is passed to each update rather than stored.
 */
public interface Component {
	/**
	 * Performs a update step for this component.
	 * 
	 * @param delta
	 * @param e
	 *            The containing entity
	 */
	void update(float delta, Entity e);
}
