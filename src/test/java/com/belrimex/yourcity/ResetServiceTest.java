/*
 * Starts ResetService with an intent, as its daily alarm would, and checks that it sets Game.reset
 * and stops itself.
 */
package com.belrimex.yourcity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResetServiceTest {

	@Test
	public void startedByItsAlarmFlagsTheCityForResetAndStops() {
		// Game.reset is static, so it is cleared first; a true value can then only come from this
		// start.
		Game.reset = false;
		Intent alarm = new Intent(RuntimeEnvironment.getApplication(), ResetService.class);
		ResetService service = Robolectric.buildService(ResetService.class, alarm).create().startCommand(0, 1).get();
		assertTrue(Game.reset);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
