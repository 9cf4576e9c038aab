/*
 * Opens SettingsActivity and drives it as a user would, by clicking list rows and dialog buttons.
 * The checks look at the shared preferences file, Game.reset and the activities started. setUp
 * clears the static Game.FREE and Game.reset, which the tests and the activity share, so one
 * test's flags don't carry into the next. click and press idle the main looper after each action,
 * so that posted dialogs and listener work have run before the assertions.
 */
package com.belrimex.yourcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	/**
	 * Every key the full edition screen must hold.
	 */
	private static final String[] KEYS = {"resetcity", "alexmarlow", "badlogicgames", "inhausegames",
			"browseProducts", "aboutYourCity", "cameraModeStreet", "cameraModeCircle", "cameraModeStationary",
			"imageDirectory", "displayText", "logoText", "randomLogoText", "cameraSpeed", "timeFormat24",
			"viewDst", "fov", "trilinear", "billboardFreq", "textDisplayFreq", "bloom"};

	@Before
	public void setUp() {
		Game.FREE = false;
		Game.reset = false;
	}

	private static SettingsActivity open() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	/** Clicks a preference as the list does */
	private static void click(SettingsActivity settings, String key) {
		// Finds the row whose item is the preference and clicks its position, as a touch on the
		// list would.
		ListAdapter list = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItem(i) == settings.findPreference(key)) {
				settings.getPreferenceScreen().onItemClick(null, null, i, 0L);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		// Fails when the key is absent from the screen.
		throw new AssertionError(key + " is not on the screen");
	}

	private static void press(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(AndroidPreferences.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	@Test
	public void fullScreenHoldsEveryKeyAndStoresNumbersAsInts() {
		SettingsActivity settings = open();
		for (String key : KEYS)
			assertNotNull(key, settings.findPreference(key));

		click(settings, "cameraSpeed");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The bar counts from the preference's minimum, so progress 125 must read back as 150, as
		// the two assertions below require.
		findSeekBar(dialog.getWindow().getDecorView()).setProgress(150 - 25);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(150, prefs(settings).getInt(AndroidPreferences.CAMERA_SPEED_KEY, 0));
		// Stored as an int, so AndroidPreferences reads the same 150.
		assertEquals(150, new AndroidPreferences(prefs(settings)).getCameraSpeed());
	}

	/**
	 * Depth-first search of the view tree; returns null when no SeekBar is found.
	 */
	private static SeekBar findSeekBar(android.view.View view) {
		if (view instanceof SeekBar)
			return (SeekBar) view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				SeekBar bar = findSeekBar(((android.view.ViewGroup) view).getChildAt(i));
				if (bar != null)
					return bar;
			}
		return null;
	}

	@Test
	public void cameraModeGroupKeepsOneBoxChecked() {
		SettingsActivity settings = open();
		CheckBoxPreference street = (CheckBoxPreference) settings.findPreference("cameraModeStreet");
		CheckBoxPreference circle = (CheckBoxPreference) settings.findPreference("cameraModeCircle");
		// Clicking street turns it off and clicking circle turns circle on. After stationary is
		// clicked, a further click on circle turns circle off again.
		click(settings, "cameraModeStreet");
		assertFalse(street.isChecked());
		click(settings, "cameraModeCircle");
		assertTrue(circle.isChecked());
		click(settings, "cameraModeStationary");
		click(settings, "cameraModeCircle");
		assertFalse(circle.isChecked());
	}

	@Test
	public void resetButtonResetsTheCityAndSaysSo() {
		SettingsActivity settings = open();
		click(settings, "resetcity");
		assertTrue(Game.reset);
		// The reset sets Game.reset and changes the row's summary to its second text.
		assertEquals(settings.getString(R.string.resetCitySummary2), settings.findPreference("resetcity").getSummary());
	}

	@Test
	public void cityKeysResetTheCityAndOthersDoNot() {
		SettingsActivity settings = open();
		// Changing the 24-hour format and the field of view must not set reset.
		prefs(settings).edit().putBoolean(AndroidPreferences.TIME_FORMAT_24_KEY, true).putInt(AndroidPreferences.FOV_KEY, 70).commit();
		assertFalse(Game.reset);
		for (String key : new String[] {"imageDirectory", "displayText", "logoText"}) {
			// Cleared before each key, so each of the three proves on its own that it sets reset.
			Game.reset = false;
			prefs(settings).edit().putString(key, "changed " + key).commit();
			assertTrue(key, Game.reset);
		}
		Game.reset = false;
		// The text display frequency, an int key, sets reset too.
		prefs(settings).edit().putInt(AndroidPreferences.TEXTDISPLAY_FREQ_KEY, 2).commit();
		assertTrue(Game.reset);
	}

	@Test
	public void creditAndAboutLinksOpenTheirPages() {
		SettingsActivity settings = open();
		click(settings, "alexmarlow");
		// Each link opens with a view intent for its page.
		Intent link = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(Uri.parse("http://www.alexmarlow.example"), link.getData());

		Preference about = settings.findPreference("aboutYourCity");
		// The about row's title ends with the version number.
		assertTrue(about.getTitle().toString().endsWith(" 1.0"));
		click(settings, "aboutYourCity");
		assertEquals(Uri.parse("market://details?id=com.belrimex.yourcity"), shadowOf(settings).getNextStartedActivity().getData());
	}

	@Test
	public void freeScreenOpensTheFullVersionDialogWhoseButtonOpensTheStore() {
		Game.FREE = true;
		SettingsActivity settings = open();
		// The free screen has no camera mode rows, but it shows the full version dialog at once,
		// whose positive button opens the store page.
		assertNull(settings.findPreference("cameraModeStreet"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.belrimex.yourcity"), store.getData());
	}

	@Test
	public void twentyResetsInTheFreeEditionAskForACodeAndAWrongOneUnlocksNothing() {
		Game.FREE = true;
		SettingsActivity settings = open();
		// The full version dialog is closed first, so that the latest dialog can be the unlock
		// one.
		ShadowDialog.getLatestDialog().dismiss();
		// Nineteen resets open no dialog; the twentieth does.
		for (int i = 0; i < 19; i++)
			click(settings, "resetcity");
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		click(settings, "resetcity");
		AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(unlock.isShowing());
		((EditText) shadowOf(unlock).getView()).setText("wrong!");
		press(unlock, DialogInterface.BUTTON_POSITIVE);
		// A wrong code leaves the unlock flag false.
		assertFalse(prefs(settings).getBoolean(AndroidPreferences.UNLOCK_KEY, false));
	}
}
