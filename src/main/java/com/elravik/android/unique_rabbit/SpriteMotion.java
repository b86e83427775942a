/*
 * Moves a sprite by a horizontal speed and by a vertical speed under gravity, with _y growing
 * upward. apply() records the previous position, steps x, and while the sprite is airborne lowers
 * the vertical speed and checks for landing. The landing height can be overridden for a single
 * landing; after that landing the base floor returns and the land callback runs.
 */
package com.elravik.android.unique_rabbit;

import android.os.Bundle;

public class SpriteMotion
{
  /**
   * Subtracted from the vertical speed for every millisecond.
   */
  private static final float GRAVITY = 0.002f;

  // In units per millisecond.
  public static final float DROP_SPEED = 0.00001f;  // Just enough for things to touch.
  public static final float BIRD_SPEED = 0.125f;
  public static final float PATROL_SPEED = 0.125f;
  public static final float THROW_SPEED = 1.2f;
  public static final float RUN_SPEED = 0.5f;
  public static final float JUMP_SPEED = 0.8f;
  public static final float BOP_Y_SPEED = 0.4f;
  public static final float KNOCKBACK_X_SPEED = 0.25f;
  public static final float KNOCKBACK_Y_SPEED = 0.4f;

  private final float _land_y;
  private final Runnable _on_land_callback;
    
  /**
   * A one-shot floor that goes back to _land_y after a landing or a reset().
   */
  private float _override_land_y = 0f;

  // ------------------------------------------------------------------------------

  private float _dxdt = 0f;  // PIXELS per millisecond.
  private float _dydt = 0f;
  
  public float _prev_x = 0f;
  public float _prev_y = 0f;

  // ------------------------------------------------------------------------------

  public SpriteMotion(float land_y, Runnable on_land_callback)
  {
    _land_y = land_y;
    _on_land_callback = on_land_callback;
    _override_land_y = land_y;
  }

  public void onSaveInstanceState(String key, Bundle savedInstanceState)
  {
    savedInstanceState.putFloat(key+".dxdt", _dxdt);
    savedInstanceState.putFloat(key+".dydt", _dydt);
  }

  public void onRestoreInstanceState(String key, Bundle savedInstanceState)
  {
    _dxdt = savedInstanceState.getFloat(key+".dxdt");
    _dydt = savedInstanceState.getFloat(key+".dydt");
  }

  // ------------------------------------------------------------------------------

  public void reset(Sprite sprite)
  {
    // If it was mid-jump, put it back on the floor.
    if (_dydt != 0)
    {
      // A sprite caught mid-jump is snapped back to its base floor.
      sprite._y = _land_y;
    }
    _override_land_y = _land_y;

    // Play dead.
    _dxdt = 0f;
    _dydt = 0f;
    // The previous position is set equal to the current one, so nothing reads as having moved.
    _prev_x = sprite._x;
    _prev_y = sprite._y;
  }
  
  // ------------------------------------------------------------------------------

  public void jog(float dxdt)
  {
    _dxdt = dxdt;
  }
    
  public void jump(float dydt)
  {
    _dydt = dydt;
  }

  public void overrideLandY(float new_land_y)
  {
     _override_land_y = new_land_y;
  }
  
  // ------------------------------------------------------------------------------

  public void apply(Sprite sprite, int msecs)
  {
    // -------------------------------------------------------------------------------------
    // Remember the starting position.
    
    _prev_x = sprite._x;
    _prev_y = sprite._y;

    // -------------------------------------------------------------------------------------
    // Moving horizontally?

    if (_dxdt != 0)
    {
      // A negative _dxdt moves the sprite toward smaller x.
      sprite._x += _dxdt * msecs;
    }

    // -------------------------------------------------------------------------------------
    // In the middle of a jump?
    
    if (_dydt != 0)
    {
      // For example, a JUMP_SPEED start over a 16 msec frame becomes 0.8 - 0.032 = 0.768, raising
      // _y by about 12.3.
      _dydt -= GRAVITY * msecs;

      // Keep a nonzero dydt so the sprite stays airborne until it lands.
      if (_dydt == 0) _dydt = DROP_SPEED;
      
      sprite._y += _dydt * msecs;
      // The sprite stays airborne until it drops strictly below the floor, then it is snapped onto
      // the floor.
      if (sprite._y < _override_land_y)
      {
        // Landed!
        _dydt = 0;
        sprite._y = _override_land_y;
        _override_land_y = _land_y;
        
        // The callback runs after the state is cleared, so it can start a new jump or set a new
        // one-shot floor.
        if (_on_land_callback != null) _on_land_callback.run();
      }
    }
  }
}
