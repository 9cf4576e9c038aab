package com.belrimex.yourcity;

import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.android.internal.policy.PhoneWindow;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphicsDaydream;
import com.badlogic.gdx.math.Vector3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the wallpaper as Android does, under Robolectric: the service, its engine's surface
 * callbacks, then frames through the real backend on its GL thread (the GPU is the stand-in in
 * stubs/). The README's start command; the tests drive the city through it too.
 * -Dedition=full|free|dream, -Dframes=N.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperRun {
	static final int WIDTH = 720, HEIGHT = 1280;

	static WallpaperService.Engine engine;

	/** libGDX 0.9.9's natives, which the game needs, are built for x86 alone */
	static void assumeNatives() {
		assumeTrue("libGDX 0.9.9 natives are x86 only", System.getProperty("os.arch").matches("amd64|x86_64|x86|i[3-6]86"));
	}

	/** Creates the service, then its engine and surface as the wallpaper host does */
	static ServiceController<? extends AndroidGame> start(Class<? extends AndroidGame> service) {
		ServiceController<? extends AndroidGame> controller = Robolectric.buildService(service).create();
		engine = controller.get().onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		engine.onVisibilityChanged(true);
		return controller;
	}

	/** Hides and destroys the wallpaper as the host does, which ends its GL thread */
	static void stop(ServiceController<? extends AndroidGame> controller) {
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.onDestroy();
		controller.destroy();
	}

	/**
	 * Does the system's part for a dream, which Robolectric leaves out: a window with the service's
	 * window manager, its decor view added to it, then the attach callback and the GL view's surface.
	 */
	static void attach(DaydreamGame dream) {
		PhoneWindow window = new PhoneWindow(dream);
		WindowManager windowManager = (WindowManager) dream.getSystemService(Context.WINDOW_SERVICE);
		window.setWindowManager(windowManager, null, null);
		windowManager.addView(window.getDecorView(), window.getAttributes());
		ReflectionHelpers.setField(dream, "mWindow", window);
		dream.onAttachedToWindow();
		SurfaceView view = (SurfaceView) ((AndroidGraphicsDaydream) dream.getGraphics()).getView();
		SurfaceHolder.Callback callback = (SurfaceHolder.Callback) view;
		callback.surfaceCreated(view.getHolder());
		callback.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, WIDTH, HEIGHT);
	}

	/** Waits for n frames of the game's render thread */
	static void frames(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			final CountDownLatch frame = new CountDownLatch(1);
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					frame.countDown();
				}
			});
			if (!frame.await(60, TimeUnit.SECONDS))
				throw new AssertionError("no frame in 60 s");
		}
	}

	/** Runs frames until the city is loaded and the main loop runs; false after maxFrames */
	static boolean untilMainLoop(int maxFrames) throws InterruptedException {
		for (int i = 0; i < maxFrames; i++) {
			frames(1);
			if (Game.loop instanceof MainLoop && !Game.reset)
				return true;
		}
		return false;
	}

	/** The camera's controller now, read from AutoCameraComponent */
	static String controller() throws ReflectiveOperationException {
		AutoCameraComponent auto = Game.camera.getCameraComponent();
		Object[] controllers = (Object[]) field(AutoCameraComponent.class, "controllers").get(auto);
		return controllers[field(AutoCameraComponent.class, "index").getInt(auto)].getClass().getSimpleName();
	}

	/** How many of CarManager's cars stand on a road */
	static int carsOnRoads() throws ReflectiveOperationException {
		int placed = 0;
		for (Car car : (Car[]) field(CarManager.class, "cars").get(Game.carManager)) {
			Vector3 v = car.getPosition();
			if (v.x >= 0 && v.z >= 0 && v.x < Game.world.size && v.z < Game.world.size
					&& Game.world.data.anySet((int) v.x, (int) v.z, (byte) (World.ROAD | World.INTERSECT)))
				placed++;
		}
		return placed;
	}

	static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	@Test
	public void run() throws Exception {
		String edition = System.getProperty("edition", "full");
		int frames = Integer.parseInt(System.getProperty("frames", "300"));
		Game.FREE = false;
		if (edition.equals("dream")) {
			attach(Robolectric.buildService(DaydreamGame.class).create().get());
		} else {
			start(edition.equals("free") ? com.belrimex.yourcityfree.AndroidGame.class : AndroidGame.class);
			ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
			for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
				System.out.println("alarm set: " + new Date(alarm.getTriggerAtMs()) + ", every " + alarm.getIntervalMs() / 3600000 + " h");
		}
		System.out.println(edition + " edition, free: " + Game.FREE);
		int frame = 0;
		for (; !(Game.loop instanceof MainLoop) && frame < frames; frame++)
			frames(1);
		System.out.println("loading done after " + frame + " frames: world size " + Game.world.size
				+ ", " + Game.world.entities.getElementCount() + " entities");
		for (; frame < frames; frame++) {
			frames(1);
			if (frame % 50 == 0)
				System.out.println("frame " + frame + ": camera " + controller() + " at " + Game.camera.position
						+ ", " + carsOnRoads() + " of 64 cars on roads");
		}
	}
}
