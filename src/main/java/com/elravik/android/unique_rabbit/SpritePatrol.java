/*
 * Drives a sprite back and forth, swapping its texture to match its heading. Each apply call first
 * asks needsReverse whether the heading must flip, then sets the texture and jogs the owner's
 * motion at the fixed patrol speed in that direction. needsReverse checks, in order, the range
 * limits, solid obstacles, the trench wall and other enemies. The limits are fixed at construction
 * from the owner's starting x, so save, restore and reset keep nothing.
 */
package com.elravik.android.unique_rabbit;

import android.os.Bundle;

public class SpritePatrol {
  /////////////////////////////////////////////////////////////////////////////////////////////////
  ///////////////////////////// SpritePatrol //////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////

  private final Sprite _left;
  private final Sprite _right;

  /**
   * Starts heading left and is flipped only by apply, when needsReverse reports a bounce.
   */
  private boolean _moving_left = true;

  private final float _min_x;
  private final float _max_x;

  public SpritePatrol(Sprite owner, Sprite left, Sprite right, int left_max, int right_max) {
    _left = left;
    _right = right;
    // A limit of -1 leaves that side unbounded; otherwise the limit is an offset from the owner's
    // x at construction, e.g. owner at 100 with left_max 40 gives _min_x 60.
    _min_x = (left_max != -1 ? owner._x - left_max : -Float.MAX_VALUE);
    _max_x = (right_max != -1 ? owner._x + right_max : Float.MAX_VALUE);
  }

  public void onSaveInstanceState(String key_prefix, Bundle outState) {
    // Reconstructed entirely from constructor state; nothing to save.
  }

  public void onRestoreInstanceState(String key_prefix, Bundle savedInstanceState) {
    // Nothing to restore.
  }

  public void reset(Sprite owner) {
    // Not needed.
  }

  public void apply(Sprite owner, SpriteWorld world) {
    if (needsReverse(owner, world)) { _moving_left = !_moving_left; }
    if (_moving_left) {
      owner.setTexture(_left);
      owner._sprite_motion.jog(-SpriteMotion.PATROL_SPEED);
    } else {
      owner.setTexture(_right);
      owner._sprite_motion.jog(SpriteMotion.PATROL_SPEED);
    }
  }

  private boolean needsReverse(Sprite owner, SpriteWorld world) {
    // Each limit is checked only in the direction of travel, so a sprite past a bound that is
    // already heading back is not flipped again.
    if ((_moving_left && (owner._x <= _min_x)) || (!_moving_left && owner._x >= _max_x)) {
      return true;
    }

    // Bounce off collisions with solid sprites.
    Sprite collision = world.findCollision(owner, Sprite.TYPE_OBSTACLE | Sprite.TYPE_VICTORY);
    if (collision != null) {
      if (_moving_left) {
        // Snap the owner to the side of the obstacle it came from so it is not still overlapping
        // after it turns.
        owner._x = collision._x + collision._width;
      } else {
        owner._x = collision._x - owner._width;
      }
      return true;
    }

    // Bounce of trench wall.
    Sprite trench = world.inTrench(owner);
    if (trench != null) {
      // Trench position and width are rescaled from the trench track to the player track before
      // snapping against them.
      float scale = SpriteTrench.parallaxScale(SpriteWorld.TRACK_TRENCH, SpriteWorld.TRACK_PLAYER);
      float tx = trench._x * scale;
      float tw = trench._width * scale;
      if (_moving_left) {
        owner._x = tx + tw;
      } else {
        owner._x = tx - owner._width;
      }
      return true;
    }

    // Bounce off collisions with other enemies.
    collision = world.findCollision(owner, Sprite.TYPE_ENEMY);
    if (collision != null) {
      // Reverse only when the other enemy lies ahead; if it is behind, this sprite is already
      // moving away. Unlike obstacles, no position snap is done here.
      if (_moving_left && owner._x > collision._x) { return true; }
      if (!_moving_left && owner._x < collision._x) { return true; }
    }

    return false;
  }
}
