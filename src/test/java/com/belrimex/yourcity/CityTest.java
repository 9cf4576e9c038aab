/*
 * Runs the wallpaper service, or the daydream, through the WallpaperRun helpers and waits until
 * the game reaches its main loop. The checks then go through Game's static fields and through
 * reflection on private fields. setUp clears Game.FREE, which is static and which the free edition
 * test leaves true. tearDown stops any wallpaper still running and puts back the default uncaught
 * exception handler. Code that must run on the game thread is posted with Gdx.app.postRunnable and
 * hands its results back through one-element arrays. These are read only after WallpaperRun.frames
 * has run at least one frame.
 */
package com.belrimex.yourcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.belrimex.yourcity.bloom.Bloom;
import com.belrimex.yourcity.factories.TextureFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import javax.imageio.ImageIO;

/** The running city, through the real service, engine, backend and GL thread */
@RunWith(RobolectricTestRunner.class)
public class CityTest {
	/**
	 * Captured when the test object is built, so tearDown can undo the handler that the crash log
	 * test installs.
	 */
	private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	/**
	 * Stays null when a test never starts a wallpaper or stops it itself, so tearDown doesn't stop
	 * it twice.
	 */
	private ServiceController<? extends AndroidGame> wallpaper;

	@Before
	public void setUp() {
		WallpaperRun.assumeNatives();
		Game.FREE = false;
	}

	@After
	public void tearDown() {
		if (wallpaper != null)
			WallpaperRun.stop(wallpaper);
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
	}

	private static ShadowAlarmManager alarms() {
		// Shadow of the application's AlarmManager, used to read the alarms the service scheduled.
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
	}

	@Test
	public void fullEditionSetsTheAlarmLoadsTheCityAndDrivesCameraAndCars() throws Exception {
		wallpaper = WallpaperRun.start(AndroidGame.class);
		// Starting the full edition must schedule a repeating alarm for 4:00 later than now, with
		// an interval of one day, whose pending intent targets ResetService.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(4, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, at.get(Calendar.MINUTE));
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		Intent reset = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(ResetService.class.getName(), reset.getComponent().getClassName());

		assertTrue(WallpaperRun.untilMainLoop(100));
		assertTrue(Game.world.entities.getElementCount() > 1000);
		// A copy is needed because the camera moves its position vector in place; without cpy both
		// sides would be the same object and always equal.
		Vector3 before = Game.camera.position.cpy();
		WallpaperRun.frames(30);
		assertNotEquals(before, Game.camera.position);
		assertTrue(WallpaperRun.carsOnRoads() > 0);

		// Stopping the service has to cancel the alarm. wallpaper is cleared so tearDown skips it.
		WallpaperRun.stop(wallpaper);
		wallpaper = null;
		assertNull(alarms().getNextScheduledAlarm());
	}

	@Test
	public void cameraSwitchesControllerAfterThirtySecondsThroughAFade() throws Exception {
		wallpaper = WallpaperRun.start(AndroidGame.class);
		assertTrue(WallpaperRun.untilMainLoop(100));
		// Index 0 holds the controller before the update, 1 the fade state after 30.5 s, and 2 the
		// controller after a further 1.1 s.
		final String[] seen = new String[3];
		Gdx.app.postRunnable(() -> {
			try {
				AutoCameraComponent auto = Game.camera.getCameraComponent();
				seen[0] = WallpaperRun.controller();
				// 30.5 seconds passes the thirty-second switch, so the render system's fade must
				// read "Out"; the extra 1.1 s carries the fade through to the new controller.
				auto.update(Game.camera, 30.5f);
				seen[1] = WallpaperRun.field(RenderSystem.class, "fade").get(Game.renderSystem).toString();
				auto.update(Game.camera, 1.1f);
				seen[2] = WallpaperRun.controller();
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		// One frame lets the posted runnable run before seen is read.
		WallpaperRun.frames(1);
		assertEquals("Out", seen[1]);
		assertNotEquals(seen[0], seen[2]);
	}

	@Test
	public void settingsReachTheRunningCamera() throws Exception {
		wallpaper = WallpaperRun.start(AndroidGame.class);
		assertTrue(WallpaperRun.untilMainLoop(100));
		Robolectric.buildActivity(SettingsActivity.class).setup();
		// All three mode flags are written so that stationary is the only camera mode, and the
		// field of view and view distance are written alongside them; two frames are then run
		// before the camera is read.
		prefs().edit().putBoolean(AndroidPreferences.CAMERA_MODE_STATIONARY_KEY, true)
				.putBoolean(AndroidPreferences.CAMERA_MODE_STREET_KEY, false)
				.putBoolean(AndroidPreferences.CAMERA_MODE_CIRCLE_KEY, false)
				.putInt(AndroidPreferences.FOV_KEY, 80).putInt(AndroidPreferences.VIEW_DST_KEY, 200).commit();
		WallpaperRun.frames(2);
		assertEquals("StationaryController", WallpaperRun.controller());
		assertEquals(80, Game.camera.fieldOfView, 0);
		assertEquals(200, Game.camera.far, 0);
	}

	@Test
	public void freeEditionHasNoAlarmPhotosOrClocksOnlyTheStreetCameraAndTheFreeText() throws Exception {
		// Photos are placed even though the free edition must load none of them, which the zero
		// user texture count checks.
		photoFolder();
		wallpaper = WallpaperRun.start(com.belrimex.yourcityfree.AndroidGame.class);
		assertTrue(Game.FREE);
		assertNull(alarms().getNextScheduledAlarm());
		assertTrue(WallpaperRun.untilMainLoop(100));
		assertEquals("StreetController", WallpaperRun.controller());
		assertEquals(0, Game.textures.getNumUserTextures());
		int displays = 0;
		// Walks every entity in the quad tree; an entity's components may be null, which counts as
		// none.
		for (Entity entity : entities(Game.world.entities, new Array<Entity>()))
			for (Component component : entity.components == null ? new Component[0] : entity.components)
				if (component instanceof TextDisplayComponent) {
					Object text = WallpaperRun.field(TextDisplayComponent.class, "textController").get(component);
					assertTrue(text instanceof TextDisplayComponent.StaticText);
					assertTrue(new String(((TextDisplayComponent.StaticText) text).getText()).startsWith("Get the full version"));
					displays++;
				}
		assertTrue(displays > 0);
	}

	/**
	 * Collects the elements of this node and then, recursively, those of each child; a node whose
	 * children are null adds only its own elements.
	 */
	static Array<Entity> entities(QuadTree tree, Array<Entity> out) {
		out.addAll(tree.getElements());
		if (tree.getChildren() != null)
			for (QuadTree child : tree.getChildren())
				entities(child, out);
		return out;
	}

	@Test
	public void daydreamRunsTheSameGame() throws Exception {
		// The daydream is created and attached by hand rather than through WallpaperRun.start, so
		// it is detached and destroyed in finally, because tearDown only handles wallpaper.
		ServiceController<DaydreamGame> dream = Robolectric.buildService(DaydreamGame.class).create();
		WallpaperRun.attach(dream.get());
		try {
			assertTrue(WallpaperRun.untilMainLoop(100));
			assertTrue(Game.world.entities.getElementCount() > 1000);
		} finally {
			dream.get().onDetachedFromWindow();
			dream.destroy();
		}
	}

	@Test
	public void resetServiceAndSettingsButtonRebuildTheRunningCity() throws Exception {
		wallpaper = WallpaperRun.start(AndroidGame.class);
		assertTrue(WallpaperRun.untilMainLoop(100));
		World first = Game.world;
		Intent alarm = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
		// Starts ResetService with the very intent its alarm holds, with start id 1.
		Robolectric.buildService(ResetService.class, alarm).create().startCommand(0, 1);
		WallpaperRun.frames(2);
		// Two frames after the reset, the game must be back in LoadingLoop, and once loaded it
		// must hold a different World object.
		assertTrue(Game.loop instanceof LoadingLoop);
		assertTrue(WallpaperRun.untilMainLoop(100));
		assertNotSame(first, Game.world);

		World second = Game.world;
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference reset = settings.findPreference("resetcity");
		// The settings reset button's click listener is called directly, and the city must be
		// rebuilt again.
		reset.getOnPreferenceClickListener().onPreferenceClick(reset);
		assertTrue(WallpaperRun.untilMainLoop(100));
		assertNotSame(second, Game.world);
	}

	@Test
	public void ownPhotosAreResizedIntoTheCacheAndShownOnBillboards() throws Exception {
		File photos = photoFolder();
		// The billboard frequency is stored before the wallpaper starts, since the city is built
		// while it loads.
		prefs().edit().putInt(AndroidPreferences.BILLBOARD_FREQ_KEY, 9).commit();
		wallpaper = WallpaperRun.start(AndroidGame.class);
		assertTrue(WallpaperRun.untilMainLoop(100));
		// Three files give only two textures, because three.jpg holds no image.
		assertEquals(2, Game.textures.getNumUserTextures());
		// The cache mirrors the photo folder's path under local cache/user, and each readable
		// photo gets a .cim file of the same base name.
		File cache = new File(Gdx.files.local("cache/user").file(), photos.getPath());
		assertEquals(new HashSet<>(Arrays.asList("one.cim", "two.cim")), new HashSet<>(Arrays.asList(cache.list())));
		// Unchecked cast of the private list of user textures.
		Array<Object> userTextures = (Array<Object>) WallpaperRun.field(TextureLibrary.class, "userTextures").get(Game.textures);
		int billboards = 0;
		for (Entity entity : entities(Game.world.entities, new Array<Entity>()))
			for (Entity.DrawCall call : entity.drawCalls)
				if (userTextures.contains(call.texture[0], true))
					billboards++;
		assertTrue(billboards > 0);
	}

	@Test
	public void twoTextureBillboardsBindEachCoordinateSetToItsOwnShaderAttribute() throws Exception {
		photoFolder();
		prefs().edit().putInt(AndroidPreferences.BILLBOARD_FREQ_KEY, 9).commit();
		wallpaper = WallpaperRun.start(AndroidGame.class);
		assertTrue(WallpaperRun.untilMainLoop(100));
		// Source of the vertex shader that RenderSystem draws with.
		String shader = ((ShaderProgram) WallpaperRun.field(RenderSystem.class, "shader").get(Game.renderSystem)).getVertexShaderSource();
		int meshes = 0;
		for (Entity entity : entities(Game.world.entities, new Array<Entity>()))
			for (Entity.DrawCall call : entity.drawCalls)
				if (call.texture.length > 1) {
					VertexAttributes attributes = call.mesh.mesh.getVertexAttributes();
					HashSet<String> aliases = new HashSet<>();
					for (int i = 0; i < attributes.size(); i++)
						if (attributes.get(i).usage == Usage.TextureCoordinates) {
							// add returns false for a repeated alias, so each set of texture
							// coordinates must have its own alias, and each must be declared in
							// the shader as a vec2 attribute.
							assertTrue(aliases.add(attributes.get(i).alias));
							assertTrue(shader.contains("attribute vec2 " + attributes.get(i).alias + ";"));
						}
					// Exactly two coordinate sets for each such mesh.
					assertEquals(2, aliases.size());
					meshes++;
				}
		assertTrue(meshes > 0);
	}

	@Test
	public void randomLogoNamesGoOnWhenTheirPoolsRunOut() throws Exception {
		wallpaper = WallpaperRun.start(AndroidGame.class);
		assertTrue(WallpaperRun.untilMainLoop(100));
		final Object[] drawn = new Object[1];
		Gdx.app.postRunnable(() -> {
			try {
				// The factory is built on the game thread with the game's preferences in place.
				Game.preferences = Game.crossPlatform.preferences();
				TextureFactory factory = new TextureFactory();
				for (int i = 0; i < 4; i++)
					factory.generateTexture(TextureType.Logos).dispose();
				drawn[0] = factory.getNumLogos();
				factory.dispose();
			} catch (RuntimeException e) {
				// The exception is kept instead of thrown, so a failure on the game thread shows
				// up as a wrong value in the assertion below.
				drawn[0] = e;
			}
		});
		WallpaperRun.frames(1);
		// Four logos must have drawn LOGO_SEGMENTS names each.
		assertEquals(4 * TextureType.LOGO_SEGMENTS, drawn[0]);
	}

	/** A png, a jpg and a jpg that is no image, in the folder that the image-folder setting names */
	private static File photoFolder() throws IOException {
		File photos = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photos");
		photos.mkdirs();
		// A 300×200 png and a 200×300 jpg, which differ in orientation.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", new File(photos, "one.png"));
		ImageIO.write(new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(photos, "two.jpg"));
		Files.write(new File(photos, "three.jpg").toPath(), "not an image".getBytes());
		// The folder path is stored under the image folder key, which the game reads.
		prefs().edit().putString(AndroidPreferences.IMAGE_DIR_KEY, photos.getPath()).commit();
		return photos;
	}

	private static SharedPreferences prefs() {
		// The same preferences file that AndroidPreferences and the settings screen use.
		return RuntimeEnvironment.getApplication().getSharedPreferences(AndroidPreferences.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	@Test
	public void bloomSettingRunsFramesThroughBloomAndOffDisposesIt() throws Exception {
		wallpaper = WallpaperRun.start(AndroidGame.class);
		assertTrue(WallpaperRun.untilMainLoop(100));
		Robolectric.buildActivity(SettingsActivity.class).setup();
		// The private bloom field is read by reflection.
		Field bloom = WallpaperRun.field(RenderSystem.class, "bloom");
		prefs().edit().putBoolean(AndroidPreferences.BLOOM_KEY, true).commit();
		// Five frames give the render system time to take up the setting before the field is read;
		// after the setting is turned off, the field must be null again.
		WallpaperRun.frames(5);
		assertTrue(bloom.get(Game.renderSystem) instanceof Bloom);
		prefs().edit().putBoolean(AndroidPreferences.BLOOM_KEY, false).commit();
		WallpaperRun.frames(2);
		assertNull(bloom.get(Game.renderSystem));
	}

	@Test
	public void uncaughtExceptionWritesACrashLogAndReachesThePreviousHandler() throws Exception {
		final Throwable[] passedOn = new Throwable[1];
		// Installed before the service is created, so this handler is the one that must receive
		// the exception after the log is written.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn[0] = e);
		AndroidGame service = Robolectric.buildService(AndroidGame.class).create().get();
		// join returns only after the thread has ended, and the uncaught exception handler runs on
		// that thread before it ends, so the log and passedOn are complete when the test reads
		// them.
		Thread crashing = new Thread(() -> { throw new IllegalStateException("crash for the log"); });
		crashing.start();
		crashing.join();
		assertTrue(passedOn[0] instanceof IllegalStateException);
		// Exactly one file named crash_*.log is expected in the external files folder, and its
		// trace must include a frame of this test.
		File[] logs = service.getExternalFilesDir(null).listFiles((dir, name) -> name.matches("crash_.*\\.log"));
		assertEquals(1, logs.length);
		String log = new String(Files.readAllBytes(logs[0].toPath()));
		assertTrue(log.contains("IllegalStateException: crash for the log"));
		assertTrue(log.contains("at com.belrimex.yourcity.CityTest"));
	}
}
