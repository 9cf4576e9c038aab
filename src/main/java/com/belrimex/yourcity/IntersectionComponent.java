/*
 * A traffic-light cycle for an entity's decals: Red, then Green, then Amber, then Red again,
 * recoloring every decal at each change.
 */
package com.belrimex.yourcity;

import com.badlogic.gdx.graphics.Color;
import com.belrimex.yourcity.factories.ColorFactory;

public class IntersectionComponent implements Component {
	private static final Color GREEN	= ColorFactory.hslToRgb(0.333f, 1f, 0.3f);
	private static final Color AMBER	= ColorFactory.hslToRgb(0.083f, 1f, 0.4f);	
	public static final Color RED		= ColorFactory.hslToRgb(0f, 1f, 0.3f);
	
	private State state	= State.Red;
	/**
	 * A random offset below 15 seconds keeps separate intersections out of step; for example, a
	 * timer of 10 switches to green after 5 more seconds.
	 */
	private float timer	= Game.rnd.nextFloat() * State.Green.time;
	
	@Override
	public void update(float delta, Entity parent) {
		timer += delta;
		// A loop rather than an if, so a delta longer than one phase advances several states, each
		// keeping its leftover time.
		while (timer >= state.time) {
			timer -= state.time;
			nextState(parent);
		}
	}
	
	private enum State {
		
		Green(15f),
		Amber(5f),
		Red(15f);
		
		public float time;
		
		State(float time) {
			this.time = time;
		}
	}

	private void nextState(Entity parent) {
		switch (state) {
			case Green:
				setColor(AMBER, parent);
				state = State.Amber;
				break;
			case Amber:
				setColor(RED, parent);
				state = State.Red;
				break;
			case Red:
				setColor(GREEN, parent);
				state = State.Green;
				break;
		}
	}

	private void setColor(Color color, Entity parent) {
		for (DecalDrawable decal : parent.decals) {
			decal.setColor(color);
		}
	}
}
