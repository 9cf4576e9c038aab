/*
 * Checks that OpenActivity, once set up, asks the live-wallpaper chooser for the wallpaper service
 * declared in its own package. The service must be an AndroidGame, and the activity must stay open
 * until the chooser returns a result, even a cancelled one.
 */
package com.belrimex.yourcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class OpenActivityTest {

	@Test
	public void asksForThisWallpaperAndFinishesWhenTheChooserReturns() throws ClassNotFoundException {
		OpenActivity activity = Robolectric.buildActivity(OpenActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		// The chooser is the next activity started for a result.
		ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.intent.getAction());
		// The component that the chooser is asked to show.
		ComponentName wallpaper = chooser.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
		// this app's own AndroidGame, the wallpaper service that its manifest declares
		ResolveInfo declared = activity.getPackageManager().resolveService(
				new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(activity.getPackageName()), 0);
		// The requested component must equal the one that resolves to the wallpaper interface
		// within this package.
		assertEquals(new ComponentName(declared.serviceInfo.packageName, declared.serviceInfo.name), wallpaper);
		assertTrue(AndroidGame.class.isAssignableFrom(Class.forName(wallpaper.getClassName())));
		assertFalse(activity.isFinishing());

		// A cancelled result is enough to finish the activity.
		shadow.receiveResult(chooser.intent, Activity.RESULT_CANCELED, new Intent());
		assertTrue(activity.isFinishing());
	}
}
