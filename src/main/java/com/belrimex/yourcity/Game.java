/*
 * An application listener that keeps the program's shared systems in static fields and drives them
 * each frame. create starts a LoadingLoop through initLoad, and initMain replaces the current loop
 * with a MainLoop, creating the camera and render system on its first call. Each render call first
 * handles a pending reset, then advances the time system, the frame counter and the current loop
 * with the frame's delta. dispose releases the systems and clears the static references.
 */
package com.belrimex.yourcity;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.glutils.MipMapGenerator;
import com.badlogic.gdx.math.MathUtils;
import com.belrimex.yourcity.factories.CrossPlatformFactory;
import com.belrimex.yourcity.utils.MyRandom;

public class Game implements ApplicationListener {
	public static final boolean DEBUG = false;
	
	public static boolean				FREE				= false;
	public static final int				LOW_HEAP			= 24;
	public static final int				LOW_HEAP_WORLD_SIZE = 768;
	public static final String			TEX_FORMAT			= ".cim";
	public static final boolean			USE_MIPMAPS			= true;
	public static final boolean			USE_TEX_CACHE		= true;
	public static final int				WORLD_SIZE			= 1024;
	
	public static CrossPlatformFactory	crossPlatform;
	public static MyRandom				rnd;
	public static FrameCounter			frameCounter;
	public static Preferences			preferences;
	public static TimeSystem			time;
	/**
	 * Volatile, so a write from any thread is seen by the next render call.
	 */
	public static volatile boolean		reset				= false;
	public static Camera				camera;
	public static RenderSystem			renderSystem;
	public static Loop					loop;
	public static TextureLibrary		textures;
	public static FontLibrary			fonts;
	public static World					world;
	public static CarManager			carManager;
	public static DebugSystem			debugSystem;
	
	private boolean						resuming;

	@Override
	public void create() {
		if (Gdx.app.getType() == Application.ApplicationType.Desktop)
			Gdx.input.setCursorCatched(true);
		MipMapGenerator.setUseHardwareMipMap(false);
		initLoad();
	}
	
	@Override
	public void render() {
		if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
			if (Gdx.input.isKeyPressed(Keys.ESCAPE))
				Gdx.app.exit();
			if (Gdx.input.isKeyPressed(Keys.R))
				Game.reset();
		}
		
		if (reset) {
			// A reset is carried out only while the main loop runs; during loading the request is
			// dropped, because the flag is cleared either way.
			if (loop instanceof MainLoop) {
				initLoad(true);
			}
			
			reset = false;
		}
		
		float delta;
		// The first frame after resume uses a delta of zero, so the time spent paused is not fed
		// into the time system or the loop.
		if (resuming) {
			delta = 0;
			resuming = false;
		}
		else
			delta = Gdx.graphics.getRawDeltaTime();
		time.update(delta);
		frameCounter.update();
		
		loop.update(delta);
	}

	@Override
	public void resize(int width, int height) {
		if (loop != null)
			loop.resize(width, height);
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
		resuming = true;
		time.init();
	}

	@Override
	public void dispose() {
		if (loop			!= null)	loop.dispose();
		if (renderSystem	!= null)	renderSystem.dispose();
		if (textures		!= null)	textures.dispose();
		if (fonts			!= null)	fonts.dispose();
		if (world			!= null)	world.dispose();
		if (debugSystem		!= null)	debugSystem.dispose();
		
		preferences		= null;
		loop			= null;
		rnd				= null;
		time			= null;
		frameCounter	= null;
		camera			= null;
		renderSystem	= null;
		textures		= null;
		fonts			= null;
		world			= null;
		carManager		= null;
		debugSystem		= null;
	}
	
	/**
	 * Main initialization method.
	 * @param reload indicates if the Game has already been initialized 
	 * 				 and is just being reloaded due to a restart
	 */
	public static void initLoad(boolean reload) {
		// Preferences are fetched again on every load and released at the end of initMain.
		preferences = crossPlatform.preferences();
		
		// On a reload the random generator, time system and frame counter are kept; only the first
		// load creates them, and MathUtils then draws from that same generator.
		if (!reload) {
			rnd = new MyRandom();
			MathUtils.random = rnd;
			time = new TimeSystem();
			frameCounter = new FrameCounter();
		}
		
		// The old loop is disposed before the new one replaces it.
		if (loop != null)
			loop.dispose();
		
		loop = new LoadingLoop(reload);
		loop.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
	}
	
	/**
	 * Initializes a new game session
	 * <br>Convenience method for Game.initLoad(false)
	 */
	public static void initLoad() {
		initLoad(false);
	}
	
	/**
	 * Initializes Game for the main program loop: MainLoop
	 */
	public static void initMain(boolean reload) {
		// A reload resets the existing camera instead of creating one, so camera and renderSystem
		// must already exist from an earlier call without reload.
		if (!reload) {
			camera = new Camera(new AutoCameraComponent());
			renderSystem = new RenderSystem();
		} 
		else {
			camera.reset();
		}
		
		renderSystem.fadeIn(2f);
		if (loop != null)
			loop.dispose();
		
		loop = new MainLoop();
		loop.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		
		// Dropping the preferences and requesting a collection lets anything reachable only from
		// them be reclaimed.
		preferences = null;
		System.gc();
	}
	
	/** Resets the game */
	public static void reset() {
		// Only sets the flag; the reload itself happens at the start of the next render call.
		reset = true;
	}
}
