/*
 * Shows the about screen and fills its version field from the installed package's version name,
 * prefixed with "v". Options menu creation and item selection are both passed to MenuHandler after
 * the base class handles them.
 */
package com.elravik.android.unique_rabbit;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// While this screen is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(R.layout.about);

		String version;
		// NameNotFoundException is a checked exception, so a fallback label is set in its place;
		// for example, versionName "1.2" shows as "v1.2".
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = "v" + pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "(version not available)";
		}
		((TextView)findViewById(R.id.about_textview_id_version)).setText(version);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return MenuHandler.onCreateOptionsMenu(this, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menu_item) {
		super.onOptionsItemSelected(menu_item);
		return MenuHandler.onOptionsItemSelected(this, menu_item);
	}
}
