/*
 * Launcher activity that opens the system live wallpaper picker. On API 16 and later it preselects
 * this app's wallpaper service. Older versions show a toast and the generic chooser instead. It
 * closes itself when the picker returns, or at once if no activity can handle the intent.
 */
package com.belrimex.yourcity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

public class OpenActivity extends Activity {

	private static final int REQUEST_CODE = 1;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		final Intent intent;
		// Older versions only get the generic live wallpaper chooser
		if (Build.VERSION.SDK_INT <= 15) {
			intent = createLegacyIntent();
		} else {
			intent = createIntent();
		}

		try {
			startActivityForResult(intent, REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			// No activity handles the intent, so this one closes instead of staying open empty.
			finish();
		}
	}

	private Intent createLegacyIntent() {
		Toast.makeText(this,
				"Please set '" + getString(R.string.appName) + "' as wallpaper",
				Toast.LENGTH_LONG).show();
		Intent intent = new Intent();
		intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
		return intent;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private Intent createIntent() {
		Intent intent = new Intent();
		intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
		final String packageName = getApplicationContext().getPackageName();
		// Assumes the wallpaper service is declared in the app's own package under AndroidGame's
		// simple class name.
		final String wallpaperService = packageName + "."
				+ AndroidGame.class.getSimpleName();

		intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
				new ComponentName(packageName, wallpaperService));
		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result counts, whether or not a wallpaper was set; the activity only needs to close
		// after the picker.
		if (requestCode == REQUEST_CODE) {
			finish();
		}
	}
}
