/*
 * Checks TimeSystem's clock digits against the time it starts at. It advances the clock to just
 * under the next minute, then past it, and reads the two-digit seconds and minutes each time.
 */
package com.belrimex.yourcity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeSystemTest {

	private static String text(CharSequence digits) {
		return new StringBuilder(digits).toString();
	}

	@Test
	public void clockShowsWholeSecondsAndTurnsTheMinuteAtSixty() {
		// Game.preferences is set before the clock is built.
		Game.preferences = new AndroidPlatformFactory(RuntimeEnvironment.getApplication()).preferences();
		TimeSystem clock = new TimeSystem();
		int second = Integer.parseInt(text(clock.getSecondsChar()));
		int minute = Integer.parseInt(text(clock.getMinutesChar()));

		// Moves the clock to about 59.6 s; starting at second 12, for example, this adds 47.6, and
		// the whole seconds read 59 while the minute is unchanged.
		clock.update(59.6f - second);
		assertEquals("59", text(clock.getSecondsChar()));
		assertEquals(String.format("%02d", minute), text(clock.getMinutesChar()));

		// Half a second more passes 60, so the seconds wrap to 00 and the minute moves on by one,
		// with 59 going to 00.
		clock.update(0.5f);
		assertEquals("00", text(clock.getSecondsChar()));
		assertEquals(String.format("%02d", (minute + 1) % 60), text(clock.getMinutesChar()));
	}
}
