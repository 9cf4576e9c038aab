/*
 * Builds the settings screen over the "yourCityPreferences" store, inflating the free or full
 * layout according to Game.FREE and then the common one, and attaches click handlers that open
 * store or web pages, reset the city, or tie the camera-mode checkboxes into a group. While the
 * activity exists it listens for preference changes and pushes each one straight into whichever
 * game objects are present (camera, time, textures, fonts, render system). Keys that change what
 * the city shows trigger a city reset instead. The change listener is registered in onCreate and
 * removed in onDestroy.
 */
package com.belrimex.yourcity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.badlogic.gdx.Gdx;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public class SettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Key whose change opens the full-version store page rather than applying a setting.
	 */
	private static final String FULL_VER_KEY = "fullver";
	/**
	 * Number of digest bytes used for the unlock code; each byte becomes two hex characters, so
	 * the expected code is six characters long.
	 */
	private static final int UNLOCK_CODE_LEN = 3;
	
	private static final String STORE_URL = "market://details?id=";
	private static final Uri
		FULL_VER_URL = Uri.parse(STORE_URL + "com.belrimex.yourcity"),
		ALEXMARLOW_URL = Uri.parse("http://www.alexmarlow.example"),
		BADLOGICGAMES_URL = Uri.parse("http://www.badlogicgames.com"),
		INHAUSEGAMES_URL = Uri.parse("http://www.northwindstudio.example"),
		PRODUCTS_URL = Uri.parse("market://search?q=pub:Northwind Studio");
	
	/**
	 * Counts reset presses in the free build; unlock() opens the code dialog on the twentieth
	 * press and then starts counting again.
	 */
	private int unlockCounter;
	/**
	 * Kept as a field so resetCity() and the unlock dialog can rewrite its summary.
	 */
	private Preference resetButton;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before addPreferencesFromResource so the inflated preferences read and write
		// this named store, which is also the store the unlock dialog writes to.
		getPreferenceManager().setSharedPreferencesName("yourCityPreferences");
		
		int layout;
		if (Game.FREE)
			layout = R.xml.settingsfree;
		else
			layout = R.xml.settingsfull;
		// The edition-specific screen is inflated first and the shared entries are appended after
		// it.
		addPreferencesFromResource(layout);
		addPreferencesFromResource(R.xml.settingscommon);
		
		// Paired with the unregistration in onDestroy, so changes are only forwarded while this
		// activity exists.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		resetButton = findPreference("resetcity");
		resetButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// In the free build each reset press also counts toward showing the unlock dialog.
				resetCity();
				if (Game.FREE)
					unlock();
				// Returning true marks the click as handled.
				return true;
			}
		});
		
		// credits
		findPreference("alexmarlow").setOnPreferenceClickListener(new UrlClickListener(ALEXMARLOW_URL));
		findPreference("badlogicgames").setOnPreferenceClickListener(new UrlClickListener(BADLOGICGAMES_URL));
		findPreference("inhausegames").setOnPreferenceClickListener(new UrlClickListener(INHAUSEGAMES_URL));
		
		// browse products
		findPreference("browseProducts").setOnPreferenceClickListener(new UrlClickListener(PRODUCTS_URL));
		
		// about your city
		Preference aboutYourCityPref = findPreference("aboutYourCity");
		try {
			// The installed version name is appended to the existing title; if the package lookup
			// fails, the title is left as it is.
			String ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			aboutYourCityPref.setTitle(aboutYourCityPref.getTitle() + " " + ver);
		}
		catch (PackageManager.NameNotFoundException e) {
		}
		// Uses the package name read at runtime rather than the fixed id in FULL_VER_URL.
		aboutYourCityPref.setOnPreferenceClickListener(new UrlClickListener(
			Uri.parse(STORE_URL + getPackageName())));
		
		// camera modes
		if (!Game.FREE)
			CheckBoxGroupChangeListener.createGroup(
				(CheckBoxPreference)findPreference("cameraModeStreet"),
				(CheckBoxPreference)findPreference("cameraModeCircle"),
				(CheckBoxPreference)findPreference("cameraModeStationary") );
		else {
			try {
				getPreferenceScreen().onItemClick(null, null, 1, 0L);
			}
			catch (NullPointerException e) {
			}
		}
	}
	
	/**
	 * Only does something on every twentieth call: it builds a dialog with a single-line text
	 * field, and its OK button compares the entry with a code derived from today's date.
	 */
	private void unlock() {
		unlockCounter++;
		if (unlockCounter >= 20) {
			// Reset here so that the next dialog again needs twenty presses.
			unlockCounter = 0;
			
			final EditText text = new EditText(this);
			text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));
			text.setSingleLine();
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Unlock");
			alert.setMessage("Enter unlock code");
			alert.setView(text);
			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// generate code
						char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
						Calendar cal = Calendar.getInstance();
						// Day and month are padded to two digits, and Calendar months are
						// zero-based, hence the +1; the code therefore changes with each calendar
						// day in the device's default time zone.
						String date = String.format("%02d%02d%d", cal.get(Calendar.DATE),
							cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR));
						byte[] codeBytes = MessageDigest.getInstance("MD5").digest(date.getBytes());
						char[] codeHex = new char[UNLOCK_CODE_LEN * 2];
						
						// Each byte is masked to 0..255; its high nibble selects the first hex
						// character and its low nibble the second, so a byte of 0xA7 gives 'A'
						// then '7'.
						for (int i = 0; i < UNLOCK_CODE_LEN; i++) {
							int v = codeBytes[i] & 0xff;
							codeHex[i * 2] = hexArray[v >>> 4];
							codeHex[i * 2 + 1] = hexArray[v & 0xf];
						}
						String code = new String(codeHex);
						
						// check
						String input = text.getText().toString();
						// Case-insensitive, so hex letters typed in lower case also match.
						if (input.equalsIgnoreCase(code)) {
							SharedPreferences.Editor editor = getSharedPreferences("yourCityPreferences",
								MODE_PRIVATE).edit();
							// commit() writes synchronously; the summary then tells the user to
							// restart the app.
							editor.putBoolean("unlock", true);
							editor.commit();
							resetButton.setSummary("Unlocked. Please restart the application.");
						}
					}
					catch (NoSuchAlgorithmException e) {
						// If MD5 is unavailable the dialog closes without writing anything.
						e.printStackTrace();
					}
				}
			});
			alert.show();
		}
	}
	
	@Override
	protected void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			final String key) {
		// These keys change the city's content, so the city is rebuilt rather than updated in
		// place.
		if (key.equals("imageDirectory") || key.equals("displayText") ||
			key.equals("logoText") || key.equals("randomLogoText") ||
			key.equals("billboardFreq") || key.equals("textDisplayFreq")) {
			resetCity();
		}
		else if (key.equals(FULL_VER_KEY)) {
			// Any change to this key, whether checked or unchecked, opens the full-version store
			// page.
			startActivity(new Intent(Intent.ACTION_VIEW, FULL_VER_URL));
		}
		else {
			boolean ownPrefs = false; // only create a temporary preference object when none exists
			// A wrapper over the changed store is installed only when Game.preferences is null,
			// and is cleared again at the end, so an existing object is never replaced.
			if (Game.preferences == null) {
				Game.preferences = new AndroidPreferences(sharedPreferences);
				ownPrefs = true;
			}
				
			if (key.equals("cameraSpeed") ||
				key.equals("cameraModeStreet") ||
				key.equals("cameraModeCircle") ||
				key.equals("cameraModeStationary")) {
				// Each branch skips its update when the target game object is null.
				if (Game.camera != null)
					Game.camera.getCameraComponent().loadPrefs();
			}
			else if (key.equals("timeFormat24")) {
				if (Game.time != null)
					Game.time.loadPrefs();
			}
			else if (key.equals("viewDst") ||
				key.equals("fov")) {
				if (Game.camera != null)
					Game.camera.loadPrefs();
			}
			else if (key.equals("trilinear")) {
				// The value is read now on the calling thread and captured as final for the
				// runnable.
				final boolean enable = sharedPreferences.getBoolean(key, false);
				// run this on the render thread
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						if (Game.textures != null)
							Game.textures.setTrilinear(enable);
						if (Game.fonts != null)
							Game.fonts.setTrilinear(enable);
					}});
			}
			else if (key.equals("bloom")) {
				if (Game.renderSystem != null)
					Game.renderSystem.setBloom(sharedPreferences.getBoolean(key, false));
			}
			
			// Clears only the temporary wrapper installed above.
			if (ownPrefs)
				Game.preferences = null;
		}
	}
	
	/**
	 * Shows the second reset summary string and resets the game; called by the reset button and by
	 * content-related preference changes.
	 */
	private void resetCity() {
		resetButton.setSummary(R.string.resetCitySummary2);
		Game.reset();
	}
	
	/**
	 * Shared by a set of checkboxes to keep at least one of them checked.
	 */
	private static class CheckBoxGroupChangeListener implements Preference.OnPreferenceChangeListener {
		private CheckBoxPreference[] group;
		
		public CheckBoxGroupChangeListener(CheckBoxPreference[] group) {
			this.group = group;
		}
		
		/**
		 * Unchecking is refused when no other box in the group is checked, and checking is always
		 * allowed; for example, with only Street checked, unchecking Street finds no other checked
		 * box and returns false.
		 */
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// don't let the user uncheck if all of them would be unchecked
			if (!(Boolean)newValue) {
				for (CheckBoxPreference chk : group) {
					if (chk != preference) {
						if (chk.isChecked())
							return true;
					}
				}
				return false;
			}
			else
				return true;
		}
		
		/**
		 * A single listener instance serves every box, replacing any change listener they already
		 * had.
		 */
		public static void createGroup(CheckBoxPreference... chkGroup) {
			CheckBoxGroupChangeListener groupChangeListener = new CheckBoxGroupChangeListener(chkGroup);
			for (CheckBoxPreference chk : chkGroup)
				chk.setOnPreferenceChangeListener(groupChangeListener);
		}
	}
	
	/**
	 * Non-static because it calls startActivity on the enclosing activity.
	 */
	private class UrlClickListener implements Preference.OnPreferenceClickListener {
		private Uri url;
		
		public UrlClickListener(Uri url) {
			this.url = url;
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			startActivity(new Intent(Intent.ACTION_VIEW, url));
			return true;
		}
	}
}
