package com.elravik.android.unique_rabbit;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Launcher and main menu. Levels and cinematics are started for a result; each returns the next
 * level and whether its cinematic comes first, and the menu goes on from there.
 */
public class UniqueRabbit extends Activity {
	private static final String EXTRA_LEVEL = "level";
	private static final String EXTRA_CINEMATIC = "cinematic";

	/**
	 * Level 0, also where the intent names none, is the random level.
	 */
	public static int getLevel(Intent intent) {
		return intent.getIntExtra(EXTRA_LEVEL, 0);
	}

	public static Intent getResultIntent(int level, boolean cinematic) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_LEVEL, level);
		intent.putExtra(EXTRA_CINEMATIC, cinematic);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(R.layout.splash);

		findViewById(R.id.splash_button_id_new_game).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				play(1, true);
			}
		});
		findViewById(R.id.splash_button_id_continue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(UniqueRabbit.this, ContinueActivity.class), 0);
			}
		});
		findViewById(R.id.splash_button_id_random).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				play(0, false);
			}
		});
		findViewById(R.id.splash_button_id_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(UniqueRabbit.this, SettingsActivity.class));
			}
		});
		findViewById(R.id.splash_button_id_about).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(UniqueRabbit.this, AboutActivity.class));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without data (back, or loading cancelled) the menu stays.
		if (data != null) {
			play(getLevel(data), data.getBooleanExtra(EXTRA_CINEMATIC, false));
		}
	}

	/**
	 * The level's cinematic where one is asked for and exists, else the level itself, else the
	 * end of the game.
	 */
	private void play(int level, boolean cinematic) {
		Class<?> next;
		if (cinematic && CinematicActivity.getResourceId(this, level) != 0) {
			next = CinematicActivity.class;
		} else if (level == 0 || GameActivity.getResourceId(this, level) != 0) {
			next = GameActivity.class;
		} else {
			startActivity(new Intent(this, EndActivity.class));
			return;
		}
		startActivityForResult(getResultIntent(level, cinematic).setClass(this, next), 0);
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
