/*
 * Plays the cinematic for a level by stepping a pull parser through the XML resource named
 * "cinematic_<level>". continueSequence reads forward to each start tag, and handleStartTag acts
 * on it: it sets text, shows or hides views, waits for a tap, or delays, and it returns whether
 * parsing may go on at once. When it may not, an animation end, a tapped view's leave animation or
 * a Handler callback re-enters continueSequence later. End of document, a parse error or a
 * confirmed skip calls finishCinematic. A touch that no view consumes, or a non-system key, opens
 * at most one skip dialog at a time.
 */
package com.elravik.android.unique_rabbit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CinematicActivity extends ImmersiveActivity {
	/**
	 * This is the shared cursor into the sequence, and each re-entry into continueSequence resumes
	 * just after the last start tag handled.
	 */
	private XmlResourceParser _parser = null;
	private Handler _handler = null;
	/**
	 * This flag keeps repeated touches or key presses from stacking several skip dialogs.
	 */
	private boolean _skip_dialog_active = false;

	/**
	 * Looks up the resource by name, so level 3 maps to the xml resource "cinematic_3".
	 * getIdentifier returns 0 when no such resource exists, and onCreate treats that as fatal.
	 */
	public static int getResourceId(Context context, int level) {
		return context.getResources().getIdentifier("cinematic_" + level, "xml", context.getPackageName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(R.layout.cinematic);

		int current_level = UniqueRabbit.getLevel(getIntent());
		int sequence_id = getResourceId(this, current_level);
		if (sequence_id == 0) {
			throw new RuntimeException("Missing sequence id for level " + current_level);
		}
		_parser = getResources().getXml(sequence_id);

		// The Handler is built on the thread that runs onCreate, so delayed continuations run on
		// the UI thread.
		_handler = new Handler();

		continueSequence();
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

	///////////////////////////////////////////////////////////////////////////////
	//
	// selected parsing of the sequence xml in order to animate the images and show text
	//

	private void continueSequence() {
		if (isFinishing()) return; // A delay or animation that ends after a skip.
		int event_type;
		boolean start_next_immediately = false;
		try {
			// Events other than start tags, such as text and end tags, are passed over. The loop
			// stops at END_DOCUMENT or when a tag asks to pause, and after a pause the callback
			// that resumes the sequence owns the next call.
			do { 
				event_type = _parser.next(); 
				if (event_type == XmlPullParser.START_TAG) {
					start_next_immediately = handleStartTag();
					if (!start_next_immediately) {
						return;
					}
				} 
			} while (event_type != XmlPullParser.END_DOCUMENT);
		} catch (XmlPullParserException e) {
			Log.e("CinematicActivity", "XmlPullParserException " + e);
		} catch (IOException e) {
			Log.e("CinematicActivity", "IOException " + e);
		}
		// This is reached only after END_DOCUMENT or a parse error, never after a paused return.
		finishCinematic();
	}

	private boolean handleStartTag() {
		boolean start_next_immediately = true;
		String tag_name = _parser.getName();
		// The cinematic root element is only a container, so it is passed over with
		// start_next_immediately left true.
		if ( ! tag_name.equals("cinematic")) {
			// Attributes missing from the tag read as 0, or false for async, so text is set only
			// when a text resource is given.
			int view_id = _parser.getAttributeResourceValue(null, "view", 0);
			int anim_id = _parser.getAttributeResourceValue(null, "anim", 0);
			int text_id = _parser.getAttributeResourceValue(null, "text", 0);
			boolean async = _parser.getAttributeBooleanValue(null, "async", false);
			if (text_id != 0) { 
				((TextView)findViewById(view_id)).setText(text_id);
			}
			// A wait tag slides the view in from the bottom and pauses. The sequence resumes only
			// after the view is clicked and its leave animation ends.
			if (tag_name.equals("wait")) {
				findViewById(view_id).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						animate(view_id, R.anim.leave_bottom, ANIM_HIDE, true);
					}
				});
				findViewById(view_id).requestFocus();
				animate(view_id, R.anim.enter_bottom, ANIM_SHOW, false);
				start_next_immediately = false;
			} else if (tag_name.equals("show")) {
				// With an animation, a synchronous step resumes from onAnimationEnd. With
				// async=true, parsing continues now and false is passed, so the animation's end
				// does not resume the sequence a second time.
				if (anim_id != 0) {
					animate(view_id, anim_id, ANIM_SHOW, !async);
					start_next_immediately = async;
				} else {
					// Without an animation, visibility changes at once and parsing continues.
					findViewById(view_id).setVisibility(View.VISIBLE);
				}
			} else if (tag_name.equals("hide")) {
				if (anim_id != 0) {
					animate(view_id, anim_id, ANIM_HIDE, !async);
					start_next_immediately = async;
				} else {
					findViewById(view_id).setVisibility(View.INVISIBLE);
				}					
			} else if (tag_name.equals("delay")) {
				start_next_immediately = false;
				// A value of -1 marks a missing msecs attribute. Otherwise the sequence pauses,
				// and the posted runnable resumes it after that many milliseconds.
				int delay_msecs = _parser.getAttributeIntValue(null, "msecs", -1);
				if (delay_msecs == -1) {
					throw new RuntimeException("delay missing msecs attribute");
				}
				_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						continueSequence();
					}
				}, delay_msecs);
			} else {
				// An unrecognised tag is an error rather than being ignored.
				throw new RuntimeException("unknown tag: " + tag_name);						
			}
		}
		return start_next_immediately;
	}

	private static final int ANIM_SHOW = 1;
	private static final int ANIM_HIDE = 2;

	/**
	 * Loads anim_id and starts it on the view. A show makes the view visible when the animation
	 * starts, and a hide makes it invisible only once the animation ends, so the view stays on
	 * screen while it animates. If continue_sequence is true, the end callback resumes parsing.
	 */
	private void animate(final int view_id, int anim_id, final int anim_type, final boolean continue_sequence) {
		final View view = findViewById(view_id);
		Animation anim = AnimationUtils.loadAnimation(this, anim_id);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (anim_type == ANIM_SHOW) {
					view.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				if (anim_type == ANIM_HIDE) {
					view.setVisibility(View.INVISIBLE);
				}
				if (continue_sequence) {
					continueSequence();
				}
			}
		});
		view.startAnimation(anim);
	}

    /**
     * Called at the end of the sequence and from the skip dialog's yes button, and it always sets
     * RESULT_CANCELED. After finish(), any pending animation or delay callback hits the
     * isFinishing check in continueSequence and never reads the closed parser.
     */
    private void finishCinematic() {
		_parser.close();

		int current_level = UniqueRabbit.getLevel(getIntent());
		setResult(Activity.RESULT_CANCELED, UniqueRabbit.getResultIntent(current_level, false));

		finish();
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    // prompt for skip level on any touch or keypress
    //
    
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Child views get the touch first, and the skip prompt is offered only when none of them
		// consumes it. The event is reported as handled either way.
		if (!super.dispatchTouchEvent(ev)) {
			Log.i("CinematicActivity", "touch event");
			maybeSkip();
			return true;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// System keys such as volume do not prompt, and every key is still passed to the base
		// class.
		if (!event.isSystem()) {
			maybeSkip();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void maybeSkip() {
		if (!_skip_dialog_active) {
			_skip_dialog_active = true;

			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.skip);
			dialog.setTitle(R.string.cinematic_dialog_text_skip);
			dialog.findViewById(R.id.skip_button_id_yes).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					finishCinematic();
					// The flag is cleared only when a button is pressed, so while the dialog is
					// open no further dialog can appear.
					_skip_dialog_active = false;
				}
			});
			dialog.findViewById(R.id.skip_button_id_no).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					_skip_dialog_active = false;
				}
			});

			dialog.show();
		}
	}
}
