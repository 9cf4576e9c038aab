/*
 * Builds the game's resources a piece at a time, one step per update call, and draws a progress
 * bar between steps before handing control to Game.initMain. The Stage enum is walked in
 * declaration order. A fresh load generates every texture, then fonts and the car manager. A
 * reload jumps straight to Logos and regenerates only the two logo textures. Both paths then
 * generate user textures and build the world, with each stage's weight setting its share of the
 * bar.
 */
package com.belrimex.yourcity;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Array;
import com.belrimex.yourcity.factories.TextureFactory;
import com.belrimex.yourcity.factories.UserTextureFactory;
import com.belrimex.yourcity.factories.WorldFactory;

import java.util.EnumMap;

public class LoadingLoop implements Loop {
	
	/**
	 * Weights add up to 1.0 (.4+.1+0+.4+.1+0), so progress runs from 0 to 1. Stage order matters
	 * because setProgress sums the weights of all earlier ordinals.
	 */
	private enum Stage {
		Textures(.4f),
		Misc(.1f),
		Logos(0f),
		
		UserTextures(.4f),
		World(.1f),
		
		Complete(0f);
		
		public float weight;
		
		Stage(float weight) {
			this.weight = weight;
		}
	}

	private static final float BAR_HEIGHT = 32;
	private static final float BAR_WIDTH_SCALE = 0.8f;
	
	private float width, height;
	private float progress;
	private Stage stage = Stage.Textures;
	private Array<Texture> userTextures = new Array<Texture>();
	private boolean reload;
	private EnumMap<TextureType,Texture> textures;
	private ShapeRenderer sr;
	private Matrix4 proj = new Matrix4();
	private TextureFactory tf;
	private UserTextureFactory utf;
	
	/**
	 * On reload the texture map is never created, because the Textures stage is skipped.
	 * Game.textures is replaced unless this is a reload and a library already exists.
	 */
	public LoadingLoop(boolean reload) {
		this.reload = reload;
		sr = new ShapeRenderer(8);
		if (!reload)
			textures = new EnumMap<TextureType, Texture>(TextureType.class);
		else stage = Stage.Logos;

		tf = new TextureFactory();
		utf = new UserTextureFactory();
		if (!reload || Game.textures == null)
			Game.textures = new TextureLibrary();
	}

	public LoadingLoop() {
		this(false);
	}

	@Override
	public void update(float delta) {
		if (stage == Stage.Textures) {
			
			// Generates one texture per frame into the local map, so the bar can redraw between
			// textures.
			boolean complete = tf.generateNextTexture(textures);
			setProgress(tf.getProgress());
			if (complete) {
				// From here Game.textures owns the map, which is why dispose frees it only while
				// still in the Textures stage.
				Game.textures.setTextures(textures);
				Game.textures.setNumLogos(tf.getNumLogos());
				tf.dispose();
				tf = null;
				stage = Stage.Misc;
			}
			
		} else if (stage == Stage.Misc) {
			
			// The previous font library is released before it is replaced, so a repeated load does
			// not keep two font libraries alive.
			if (Game.fonts != null)
				Game.fonts.dispose();
			Game.fonts = new FontLibrary();
			Game.fonts.init();
			
			Game.carManager = new CarManager();
			
			setProgress(1);
			stage = Stage.UserTextures;
			
		} else if (stage == Stage.Logos) {
			
			Game.textures.put(TextureType.Logos, tf.generateTexture(TextureType.Logos));
			Game.textures.put(TextureType.Logos2, tf.generateTexture(TextureType.Logos2));
			Game.textures.setNumLogos(tf.getNumLogos());
			
			tf.dispose();
			tf = null;
			stage = Stage.UserTextures;
			
		} else if (stage == Stage.UserTextures) {
			
			boolean complete = utf.generateNextTexture(userTextures);
			setProgress(utf.getProgress());
			if (complete) {
				utf.dispose();
				utf = null;
				Game.textures.setUserTextures(userTextures);
				stage = Stage.World;
			}
			
		} else if (stage == Stage.World) {
			
			// The old world is disposed before a new one is constructed.
			if (Game.world != null)
				Game.world.dispose();
			// Devices reporting a memory class below LOW_HEAP get a 768 city instead of 1024.
			final int worldSize = Game.crossPlatform.getMemoryClass() < Game.LOW_HEAP
					? Game.LOW_HEAP_WORLD_SIZE : Game.WORLD_SIZE;
			Game.world = new WorldFactory(worldSize).constructWorld();
			setProgress(1);
			stage = Stage.Complete;
			
		} else if (stage == Stage.Complete) {
			// Clears the screen and returns early, so no bar is drawn on the final frame.
			loadingComplete();
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			return;
		}
		
		renderProgress();
	}
	
	/**
	 * Progress is the sum of the earlier stages' weights plus this stage's weight times its own
	 * fraction. For example, UserTextures at 0.5 gives .4+.1+0 plus .4*.5, which is 0.7.
	 */
	private void setProgress(float stageProgress) {
		Stage[] stages = Stage.values();
		progress = 0;
		for (int i = stage.ordinal()-1; i >= 0; --i)
			progress += stages[i].weight;
		progress += stage.weight * stageProgress;
	}
	
	private void renderProgress() {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		// The bar is centred horizontally. With width 1000, x is 100 and the full bar is 800 wide.
		// Its bottom edge sits 16 above the vertical middle.
		float x = width* (1-BAR_WIDTH_SCALE)/2;
		float y = (height+BAR_HEIGHT)/2;
		float w = width* BAR_WIDTH_SCALE;
		float h = BAR_HEIGHT;
		sr.begin(ShapeType.Filled);
		sr.rect(x, y, progress*w, h);
		sr.end();
		// The outline starts 1 pixel lower and further left and is 3 pixels larger, so it encloses
		// the filled part.
		x -= 1;
		y -= 1;
		w += 3;
		h += 3;
		sr.begin(ShapeType.Line);
		sr.rect(x, y, w, h);
		sr.end();
	}
	
	private void loadingComplete() {
		Game.initMain(reload);
	}

	@Override
	public void dispose() {
		sr.dispose();
		if (tf != null)
			tf.dispose();
		// Frees only textures this loop still owns, meaning those generated in the current stage
		// and not yet passed to Game.textures.
		if (stage == Stage.Textures) {
			for (Texture tex : textures.values())
				tex.dispose();
		} else if (stage == Stage.UserTextures) {
			for (Texture tex : userTextures)
				tex.dispose();
		}
	}

	@Override
	public void resize(int width, int height) {
		this.width = width;
		this.height = height;
		// The 2D projection must match the new size, or the bar is drawn with stale coordinates.
		sr.setProjectionMatrix(proj.setToOrtho2D(0, 0, width, height));
	}
}
