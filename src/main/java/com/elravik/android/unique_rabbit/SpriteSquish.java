/*
 * Times a squash effect. squish starts a 500 ms timer, apply advances it by each frame's elapsed
 * time, and squishedHeight shrinks the drawn height linearly while the timer runs. Once the time
 * has passed, the effect ends, optionally removes the owner from the sprite list, and runs the
 * callback if one was given. The active flag and elapsed time are saved to and restored from a
 * Bundle under the given key prefix.
 */
package com.elravik.android.unique_rabbit;

import android.os.Bundle;

public class SpriteSquish {
  /////////////////////////////////////////////////////////////////////////////////////////////////
  ///////////////////////////// SpriteSquish //////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////

  private static final int SQUISH_TOTAL_MSECS = 500;

  private final Runnable _on_squished_callback;
  private final boolean _squish_remove;

  private boolean _active = false;
  private int _squish_msecs = 0;

  public SpriteSquish(Runnable on_squished_callback, boolean squish_remove) {
    _on_squished_callback = on_squished_callback;
    _squish_remove = squish_remove;
  }

  public void onSaveInstanceState(String key_prefix, Bundle outState) {
    outState.putBoolean(key_prefix + ".active", _active);
    outState.putInt(key_prefix + ".squish_msecs", _squish_msecs);
  }

  public void onRestoreInstanceState(String key_prefix, Bundle savedInstanceState) {
    _active = savedInstanceState.getBoolean(key_prefix + ".active");
    _squish_msecs = savedInstanceState.getInt(key_prefix + ".squish_msecs");
  }

  public void reset(Sprite owner) {
    _active = false;
    _squish_msecs = 0;
  }

  public boolean active() {
    return _active;
  }

  /**
   * Returns true only when a new squish starts; calling again while active leaves the timer
   * running and returns false.
   */
  public boolean squish() {
    if (!_active) {
      _active = true;
      _squish_msecs = 0;
      return true;
    }
    return false;
  }

  public void apply(Sprite owner, int msecs) {
    if (_active) {
      _squish_msecs += msecs;
      // The comparison is strictly greater, so with 16 ms frames the effect ends on the frame that
      // reaches 512.
      if (_squish_msecs > SQUISH_TOTAL_MSECS) {
        _active = false;
        if (_squish_remove) {
          owner.removeFromSpriteList();
        }
        if (_on_squished_callback != null) {
          _on_squished_callback.run();
        }
      }
    }
  }

  public int squishedHeight(int normal_height) {
    if (_active) {
      int elapsed_msecs = SQUISH_TOTAL_MSECS - _squish_msecs;
      // Scales by the fraction of time remaining, multiplying before dividing to keep integer
      // precision; e.g. normal 64 after 125 ms gives 64 * 375 / 500 = 48.
      return normal_height * elapsed_msecs / SQUISH_TOTAL_MSECS;
    }
    return normal_height;
  }
}
