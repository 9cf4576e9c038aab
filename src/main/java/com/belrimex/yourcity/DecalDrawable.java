package com.belrimex.yourcity;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.graphics.g3d.decals.DecalMaterial;

/**
 * A Decal whose optional components run every update. Each instance gets a frame slot from 0 to 9
 * so that per-frame work is spread across frames.
 */
public class DecalDrawable extends Decal {
	private static final int UPDATE_FRAMES = 10;	//Components are updated once every number of frames
	private static int nextUpdateFrame	= 0;

	private Component[] components;
	private int			updateFrame;
	private boolean		visible			= true;

	/**
	 * Creates a new DecalDrawable with the given dimensions, texture and components
	 * @param width			Width of the Decal	
	 * @param height		Height of the Decal
	 * @param textureRegion	Texture to be mapped to the Decal's plane
	 * @param components	A series of ComponentType identifiers which represent the components of the decal
	 * @param srcBlendFactor 
	 * @param dstBlendFactor
	 */
	public DecalDrawable(float width, float height, TextureRegion textureRegion, int srcBlendFactor, int dstBlendFactor, ComponentType... components) {
		super();
		
		setTextureRegion(textureRegion);
		setBlending(srcBlendFactor, dstBlendFactor);
		this.dimensions.x = width;
		this.dimensions.y = height;
		setColor(1,1,1,1);
		
		if (components != null) {
			final int len = components.length;
			this.components = new Component[len];
			for (int i = 0; i < len; i++) {
				// There is no default case. A ComponentType without a case here leaves a null
				// slot, and update() would then fail on it.
				switch (components[i]) {
					case FollowCam:
						// FollowCam holds no state, so all decals share one instance. Blink keeps
						// a timer per decal, so each decal needs its own.
						this.components[i] = FollowCamComponent.instance;
						break;
					case Blink:
						this.components[i] = new BlinkComponent();
						break;
				}
			}
		}
		
		// Slots are handed out round-robin in creation order. For example, the 1st and 11th decals
		// get slot 0 and the 25th gets slot 4. The slot is compared to
		// Game.frameCounter.getMod10(), so UPDATE_FRAMES must stay equal to that counter's period
		// of 10.
		updateFrame = nextUpdateFrame;
		nextUpdateFrame = (nextUpdateFrame + 1) % UPDATE_FRAMES;
	}

	/**
	 * Creates a new DecalDrawable with the given dimensions and texture. By default the DecalDrawable will not 
	 * have any components.
	 * @param width				Width of the Decal	
	 * @param height			Height of the Decal
	 * @param textureRegion		Texture to be mapped to the Decal's plane
	 * @param hasTransparency	Indicates if the DecalDrawable has transparency (alpha channel)
	 */
	public DecalDrawable(float width, float height, TextureRegion textureRegion, boolean hasTransparency) {
		this(width, height, textureRegion, hasTransparency?GL20.GL_SRC_ALPHA:DecalMaterial.NO_BLEND,
				hasTransparency?GL20.GL_ONE_MINUS_SRC_ALPHA:DecalMaterial.NO_BLEND);
	}
	
	/**
	 * Creates a new DecalDrawable with the given dimensions and texture. By default the DecalDrawable will not 
	 * have any components.
	 * @param width				Width of the Decal	
	 * @param height			Height of the Decal
	 * @param textureRegion		Texture to be mapped to the Decal's plane
	 * @param srcBlendFactor 
	 * @param dstBlendFactor
	 */
	public DecalDrawable(float width, float height, TextureRegion textureRegion, int srcBlendFactor, int dstBlendFactor) {
		// The cast makes null the varargs array itself rather than one null element, so components
		// stays null.
		this(width, height, textureRegion, srcBlendFactor, dstBlendFactor, (ComponentType[])null);
	}
	
	/**
	 * Updates the decal
	 * @param delta
	 */
	public void update(float delta) {
		if (components != null) {
			for (Component c : components)
				c.update(this, delta);
		}
	}
	
	/**
	 * Adds the Decal to the batch
	 * @param batch
	 */
	public void render(DecalBatch batch) {
		// A hidden decal is only left out of the batch. Its components still update.
		if (visible)
			batch.add(this);
	}

	@Override
	public void setColor(Color color) {
		super.setColor(color.r, color.g, color.b, color.a);
	}

	private interface Component {
		/**
		 * Updates the Component
		 * @param parent	DecalDrawable to which the Component is attached
		 * @param delta		Time difference in seconds between the last and current frames
		 */
		public void update(DecalDrawable parent, float delta);
	}
	
	public enum ComponentType {
		FollowCam,
		Blink
	}
	
	private static class FollowCamComponent implements Component {
		public static final FollowCamComponent instance = new FollowCamComponent();

		public FollowCamComponent() { }

		@Override
		public void update(DecalDrawable parent, float delta) {
			// The decal only turns toward the camera on its own slot frame, which is once every 10
			// frames.
			if (parent.updateFrame == Game.frameCounter.getMod10()) {
				Camera camera = Game.camera;
				parent.lookAt(camera.position, camera.up);
			}
		}
	}
	
	private static class BlinkComponent implements Component {
		private static final float BLINK_TIME = 0.2f;
		
		public float blinkInterval	= Game.rnd.nextFloat() * 1.5f + 0.5f;
		/**
		 * The random starting phase keeps decals from blinking in unison.
		 */
		public float blinkTimer		= Game.rnd.nextFloat() * blinkInterval;

		@Override
		public void update(DecalDrawable parent, float delta) {
			// The cycle lasts blinkInterval + 0.2 s, and the decal is shown only in the last 0.2
			// s. For example, with an interval of 1.0 the decal is hidden for 1.0 s, then shown
			// for 0.2 s. The interval lies between 0.5 and 2.0.
			blinkTimer = (blinkTimer + delta) % (blinkInterval + BLINK_TIME);
			
			if (blinkTimer > blinkInterval)
				parent.visible = true;
			else
				parent.visible = false;
		}
	}
}
