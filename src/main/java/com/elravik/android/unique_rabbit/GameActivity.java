/*
 * Runs one level of the rabbit game. onCreate builds the drawing surface, sprite world, health
 * meter, input, logic and sound output, and hooks them up as surface callbacks. It then starts a
 * background task that loads sprites, sounds and the level layout while a dialog shows progress.
 * The task waits until the drawing surface exists, and pressing the dialog's start button
 * registers onSurfacePost, which then steps the game. Saved state is applied at once or held by
 * DelayedRestore until the loader has built the world. Victory or defeat finishes the activity
 * 2000 ms later with a result naming the next level.
 */
package com.elravik.android.unique_rabbit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class GameActivity extends ImmersiveActivity implements TwoDee.SurfaceCreatedCallback, TwoDee.SurfacePostCallback {
	private int _level = 0;
	private TwoDee _dd = null;
	private boolean _dd_gl;
	private SpriteWorld _sprite_world = null;
	private GameInput _game_input = null;
	private GameLogic _game_logic = null;
	private GameOutput _game_output = null;
	private Health _health = null;
	private LoadGameTask _load_game_task = null;
	private Dialog _load_game_dialog = null;
	private long _last_surface_post_time = 0;
	private DelayedRestore _delayed_restore = null;
	private boolean _starting_new_activity = false;
	
	/**
	 * Builds the resource name from the number, e.g. level 3 gives "level_3". getIdentifier
	 * returns 0 when no such XML resource exists, and doInBackground turns that into an exception.
	 */
	public static int getResourceId(Context context, int level) {
		String basename = "level_" + level;
		Resources resources = context.getResources();
		return resources.getIdentifier(basename, "xml", context.getPackageName());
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

	/**
	 * Runs on every onResume, so settings changed in another screen take effect on return. It
	 * needs the input, output and health objects that onCreate creates.
	 */
	private void loadPreferences() {
		_game_input.loadPreferences(this);
		_game_output.loadPreferences(this);
		_health.setEasyMode(SettingsActivity.getBoolean(this, SettingsActivity.KEY_EZ));
	}
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		Log.i("GameActivity", "onCreate");
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		_level = UniqueRabbit.getLevel(getIntent());
		DisplayMetrics display_metrics = getResources().getDisplayMetrics();
		
		// create the objects
		TwoDee.ImageSize rabbit_size = new TwoDee.ImageSize(this, R.drawable.rabbit);
		// Scales the rabbit image to a quarter of the screen height, e.g. an 800 pixel screen and
		// a 100 pixel image give 800 * 0.25 / 100 = 2.0.
		float scale = display_metrics.heightPixels * 0.25f / rabbit_size._height; // rabbit = approx 25% of screen
		Log.i("GameActivity", "screen w=" + display_metrics.widthPixels + " h=" + display_metrics.heightPixels);
		Log.i("GameActivity", "scale=" + scale);
		_dd = new TwoDeeCanvas(this, scale);
		setContentView(_dd.getView());
		_dd.addSurfaceCreatedCallback(this);
		_sprite_world = new SpriteWorld();
		_dd.addSurfaceChangedCallback(_sprite_world);
		_dd.addSurfaceDrawCallback(_sprite_world);
		_health = new Health(this, false);
		_dd.addSurfaceChangedCallback(_health);
		_dd.addSurfaceDrawCallback(_health);
		_game_output = new GameOutput(this);

		// Given to GameLogic. It resets the logic, moves the rabbit to a safe spot, drops it from
		// the sky and sends the respawn action. It then calls gloom, which can end the level in
		// defeat.
		Runnable after_fall_callback = new Runnable() {
			public void run() {
				_game_logic.reset();
				Sprite rabbit = _game_logic.getRabbit();
				_sprite_world.findSafePlacement(rabbit);
				_sprite_world.fallFromSky(rabbit);
				_game_logic.handleAction(GameLogic.ACTION_RESPAWN);
				gloom();
			}
		};
		
		// The runnable above reads _game_logic when it runs, not when it is built, so the field is
		// set before any call.
		_game_logic = new GameLogic(_game_output, after_fall_callback);
		_game_input = new GameInput(this, _game_logic);
		_dd.addSurfaceChangedCallback(_game_input);
		_dd.addSurfaceDrawCallback(_game_input);
		// The view gets both the key and the touch listener. onKeyDown and onKeyUp below also
		// forward keys to the same handler, passing a null view.
		_dd.getView().setOnKeyListener(_game_input);
		_dd.getView().setOnTouchListener(_game_input);
		
		// setup the objects
		_delayed_restore = new DelayedRestore(this);
		// Created after _delayed_restore because doInBackground calls its restore method.
		_load_game_task = new LoadGameTask(this);
		_load_game_task.execute();
	}

	@Override protected void onStart() {
		Log.i("GameActivity", "onStart");
		super.onStart();
	}

	@Override protected void onRestoreInstanceState(Bundle bundle) {
		Log.i("GameActivity", "onRestoreInstanceState");
		super.onRestoreInstanceState(bundle);
		// Until the loader has reached restore, the bundle is parked for it. After that, the state
		// is applied here directly.
		if (!_delayed_restore.setBundle(bundle)) {
			_game_logic.onRestoreInstanceState(".game_logic", bundle);
			_sprite_world.onRestoreInstanceState(".sprite_world", bundle);
		}
	}

	@Override protected void onResume() {
		Log.i("GameActivity", "onResume");
		super.onResume();
		_dd.onResume();
		loadPreferences();
		// Zero means "no previous frame", so the first frame after a pause gets dt 0 instead of
		// the whole paused time.
		_last_surface_post_time = 0;
		_game_input.reset();
		_game_logic.reset();
	}

	@Override protected void onSaveInstanceState(Bundle bundle) {
		Log.i("GameActivity", "onSaveInstanceState");
		super.onSaveInstanceState(bundle);
		// These key prefixes must match the ones read in onRestoreInstanceState and
		// DelayedRestore.restore.
		_game_logic.onSaveInstanceState(".game_logic", bundle);
		_sprite_world.onSaveInstanceState(".sprite_world", bundle);
	}

	@Override protected void onPause() {
		Log.i("GameActivity", "onPause");
		super.onPause();
		_dd.onPause();
	}

	@Override protected void onStop() {
		Log.i("GameActivity", "onStop");
		super.onStop();
	}

	@Override protected void onRestart() {
		Log.i("GameActivity", "onRestart");
		super.onRestart();
	}

	@Override protected void onDestroy() {
		Log.i("GameActivity", "onDestroy");
		super.onDestroy();
		_game_output.onDestroy();
		_dd.onDestroy();
		// cancel(true) interrupts the loader's wait, so doInBackground returns early.
		// dismissDialog then removes the dialog if it is still shown.
		_load_game_task.cancel(true);
		_load_game_task.dismissDialog();
	}
	
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		// If the game input does not consume the key, the default handling runs instead.
		return _game_input.onKey(null, keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {
		return _game_input.onKey(null, keyCode, event) || super.onKeyUp(keyCode, event);
	}

	public void onSurfaceCreated(TwoDee dd, Context context) {
		Log.i("GameActivity", "onSurfaceCreated");
		dd.setBackgroundColor(context.getResources().getColor(R.color.background));
	}

	/**
	 * One game step. dt is the milliseconds since the previous call, e.g. calls at 1000 and 1033
	 * give 33. Motion and AI run first, then scrolling and the trench check, and only then
	 * collisions, so collisions use the positions after this frame's movement.
	 */
	public void onSurfacePost() {
		Sprite rabbit = _game_logic.getRabbit();
		long surface_post_time = SystemClock.uptimeMillis();
		int dt = _last_surface_post_time == 0 ? 0 : (int) (surface_post_time - _last_surface_post_time);
		_last_surface_post_time = surface_post_time;

		// game updates
		{
			_game_logic.idle(dt);
			_sprite_world.applySpriteMotion(dt);
			_sprite_world.applySpriteAnimation(dt);
			_sprite_world.applySpriteSquish(dt);
			_sprite_world.applySpriteAI(dt, rabbit);
			_sprite_world.applySpritePatrol(dt, rabbit);
			_health.apply(dt);
			// A true result from applyObstacles is treated like a bop.
			if (_sprite_world.applyObstacles(rabbit)) {
				_game_logic.handleAction(GameLogic.ACTION_BOP);
			}
		}
		// recompute drawing position and dynamics
		{
			_sprite_world.scrollWorld(rabbit);
			if (_sprite_world.inTrench(rabbit) != null) {
				_game_logic.handleAction(GameLogic.ACTION_FALL);
			}
			_sprite_world.updateVisible();
		}
		// handle collisions
		{
			// Only enemy and victory sprites count as collision targets.
			Sprite collision_target = _sprite_world.findCollision(rabbit, Sprite.TYPE_ENEMY | Sprite.TYPE_VICTORY);
			if (collision_target != null) {
				handleCollision(rabbit, collision_target);
			}
		}
	}
	
	private void handleCollision(Sprite rabbit, Sprite collision_target) {
		if (collision_target._type == Sprite.TYPE_VICTORY) {
			victory();
		} else if (collision_target._sprite_squish != null && collision_target._sprite_squish.active()) {
			// ignore
		} else {
			// above means the rabbit's y decreased since the last frame. It counts as a stomp only
			// if the previous y was at or over the target's previous y plus half its height. E.g.
			// target prev_y 100 and height 40 give 120, so a rabbit moving from 125 to 118 bops
			// it.
			boolean above = rabbit.prev_y() > rabbit._y;
			float top_of_target = collision_target.prev_y() + collision_target._height / 2;
			if (above && rabbit.prev_y() >= top_of_target) {
				if (collision_target._sprite_squish != null && collision_target._sprite_squish.squish()) {
					_game_logic.handleAction(GameLogic.ACTION_BOP_SQUISH);
				} else {
					_game_logic.handleAction(GameLogic.ACTION_BOP);
				}
			} else {
				// If not a stomp, the horizontal centers of the previous positions are compared. A
				// rabbit centered at or left of the target is knocked left, otherwise right, and
				// it loses health through gloom.
				float pr = rabbit.prev_x() + rabbit._width / 2;
				float pt = collision_target.prev_x() + collision_target._width / 2;
				if (pr <= pt) {
					_game_logic.handleAction(GameLogic.ACTION_KNOCKBACK_LEFT);
				} else {
					_game_logic.handleAction(GameLogic.ACTION_KNOCKBACK_RIGHT);
				}
				gloom();
			}
		}
	}
	
	/**
	 * A false result from Health.gloom ends the level in defeat.
	 */
	private void gloom() {
		if (!_health.gloom()) {
			defeat();
		}
	}
	
	/**
	 * Both outcomes report RESULT_CANCELED, carrying the next level and the cinematic flag in the
	 * intent, after a 2000 ms delay posted on the game view.
	 */
	private void delayedFinish(final int next_level, final boolean cinematic) {
		_dd.getView().postDelayed(new Runnable() {
			public void run() {
				setResult(RESULT_CANCELED, UniqueRabbit.getResultIntent(next_level, cinematic));
				finish();
			}
		}, 2000);
	}

	private void victory() {
		// victory can come from the frame step and from the layout's victory callback. The flag
		// check under the lock lets only the first victory or defeat act, and later calls return.
		synchronized(this) {
			if (_starting_new_activity) {
				return;
			}
			_starting_new_activity = true;
		}

		_game_logic.handleAction(GameLogic.ACTION_VICTORY);
		// Level 0 is the random level and stays 0. Otherwise, e.g. level 4 leads to 5, and the
		// stored maximum is raised to 5 if it was lower.
		int next_level = _level == 0 ? 0 : _level + 1;
		int maxlevel = SettingsActivity.getMaxLevel(this);
		if (next_level > maxlevel) {
			SettingsActivity.setMaxLevel(this, next_level);
		}
		Log.i("GameActivity", "victory, level " + _level + ", next " + next_level);
		delayedFinish(next_level, true);
	}
	
	private void defeat() {
		synchronized(this) {
			if (_starting_new_activity) {
				return;
			}
			_starting_new_activity = true;
		}
		_game_logic.handleAction(GameLogic.ACTION_DEFEAT);
		Log.i("GameActivity", "defeat, level " + _level);
		// Defeat replays the same level without the cinematic.
		delayedFinish(_level, false);
	}

	private class LoadGameTask extends AsyncTask<Void, String, Void> implements TwoDee.SurfaceCreatedCallback {
		private final Context _context;
		private boolean _surface_created = false;
		
		public LoadGameTask(Context context) {
			_context = context;
		}
		
		/**
		 * Runs on the main thread. It builds the dialog with the start button hidden until
		 * onPostExecute. Cancelling the dialog finishes the activity.
		 */
		@Override protected synchronized void onPreExecute() {
			_load_game_dialog = new Dialog(_context);
			_load_game_dialog.setContentView(R.layout.loading);
			_load_game_dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			_load_game_dialog.show();
			if (GameInput.isGoogleTV(GameActivity.this) && Build.BRAND.equals("sony")) {
				TextView tv = (TextView) _load_game_dialog.findViewById(R.id.loading_textview_extra);
				tv.setVisibility(View.VISIBLE);
				tv.setText(GameActivity.this.getString(R.string.sony_google_tv));
			}
			String title = _context.getResources().getString(R.string.loading_dialog_title);
			if (_level > 0) {
				_load_game_dialog.setTitle(title + " " + _level);			
			} else {
				_load_game_dialog.setTitle(title);
			}
			TextView textview_id_levelname = (TextView) _load_game_dialog.findViewById(R.id.loading_textview_id_levelname);
			if (_level > 0) {
				String[] level_names = _context.getResources().getStringArray(R.array.level_names);
				// The name array starts at index 0, so level 1 uses element 0.
				String level_name = level_names[_level - 1];
				textview_id_levelname.setText(level_name);
			} else {
				textview_id_levelname.setText(R.string.random_level);
			}
			_load_game_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					((Activity) _context).finish();
				}
			});
			_load_game_dialog.findViewById(R.id.loading_button_id_start).setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	dismissDialog();
			    	// onSurfacePost is registered only here, so the game does not advance until
			    	// the start button is pressed.
			    	_dd.addSurfacePostCallback((GameActivity) _context);
			    }
			});
			_load_game_dialog.findViewById(R.id.loading_button_id_start).setVisibility(View.GONE);
			publishProgress("loading...");
		}

		/**
		 * Runs off the main thread. The rabbit is loaded before the layout because the layouts
		 * place it, and reset comes before restore so the restored state is not wiped.
		 */
		@Override protected Void doInBackground(Void ... params) {
			publishProgress("loading rabbit");
			_game_logic.loadRabbitSprite(_context, _sprite_world);
			Sprite rabbit = _game_logic.getRabbit();
			publishProgress("loading sounds");
			_game_output.load(_context);
			publishProgress("loading level");
			Runnable victory_callback = new Runnable() { public void run() { victory(); } };
			if (_level >= 1) {
				int resource_id = getResourceId(_context, _level);
				if (resource_id == 0) {
					throw new RuntimeException("no resource for level: " + _level);
				}
				new LevelLayout(_context, _sprite_world, _dd, rabbit, victory_callback, resource_id, _level);
			} else {
				new LevelLayoutRandom(_context, _sprite_world, _dd, rabbit, victory_callback);
			}
			publishProgress("resetting inputs");
			_game_input.reset();
			_game_logic.reset();
			publishProgress("restoring state");
			_delayed_restore.restore();
			publishProgress("adjusting world");
			_sprite_world.scrollWorld(rabbit);
			publishProgress("binding images");
			// The sprite world is registered for surface creation before the wait below begins.
			_dd.addSurfaceCreatedCallback(_sprite_world);
			publishProgress("waiting for surface");
			// The callback is registered and the flag checked under the same monitor that
			// onSurfaceCreated takes. The loop rechecks the flag after every wake-up, so spurious
			// wake-ups only resume waiting; the interrupt of cancel(true) ends the load.
			synchronized(this) {
				_dd.addSurfaceCreatedCallback(this);
				for (;;) {
					if (_surface_created) {
						break;
					}
					try { wait(); } catch (InterruptedException ex) { return null; }
				}
			}
			return null;
		}
		
		/**
		 * AsyncTask calls this only if the task was not cancelled. It swaps the status text for
		 * the start button and gives the button focus.
		 */
		@Override protected synchronized void onPostExecute(Void result) {
			publishProgress("finished");
			if (_load_game_dialog != null) {
				_load_game_dialog.findViewById(R.id.loading_textview_id_status).setVisibility(View.GONE);
				_load_game_dialog.findViewById(R.id.loading_button_id_start).setVisibility(View.VISIBLE);
				_load_game_dialog.findViewById(R.id.loading_button_id_start).requestFocus();
			}
		}
		
		@Override public synchronized void onProgressUpdate(String ... progress) {
			String status = progress[0];
			Log.i("GameActivity", "loading progress: " + status);
			if (_load_game_dialog != null) {
				TextView tv = (TextView) _load_game_dialog.findViewById(R.id.loading_textview_id_status);
				tv.setText(status);
			}
		}
		
		/**
		 * Synchronized, and it nulls the field, so calls from both the start button and onDestroy
		 * dismiss the dialog only once.
		 */
		public synchronized void dismissDialog() {
			if (_load_game_dialog != null) {
				_load_game_dialog.dismiss();
				_load_game_dialog = null;
			}
		}
		
		/**
		 * Called when the surface exists. It sets the flag under the task's monitor and wakes the
		 * waiting doInBackground.
		 */
		public void onSurfaceCreated(TwoDee dd, Context context) {
			Log.i("GameActivity", "loader onSurfaceCreated called");
			synchronized(this) {
				_surface_created = true;
				notifyAll();
			}
		}
	}
	
	/**
	 * Holds a bundle from onRestoreInstanceState until the loader has built the sprite world, then
	 * applies it on the loader's thread.
	 */
	private static class DelayedRestore {
		private final GameActivity _activity;
		private Bundle _bundle = null;
		private boolean _done = false;
		
		public DelayedRestore(GameActivity activity) {
			_activity = activity;
		}
		
		/**
		 * Returns true when the bundle is kept for later, and a newer bundle replaces an older
		 * one. It returns false once restore has run, so the caller applies the state itself.
		 */
		public synchronized boolean setBundle(Bundle bundle) {
			if (!_done) {
				_bundle = bundle;
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Runs on the loader's thread, so it applies only the game's state; the activity restored
		 * its views on the main thread. After _done, onRestoreInstanceState applies state at once.
		 */
		public synchronized void restore() {
			// _done is set even with no bundle, so every later restore goes straight to the
			// objects.
			_done = true;
			if (_bundle != null) {
				_activity._game_logic.onRestoreInstanceState(".game_logic", _bundle);
				_activity._sprite_world.onRestoreInstanceState(".sprite_world", _bundle);
				_bundle = null;
			}
		}
	}
}
