/*
 * Cycles a sprite's texture through a set of frame sprites. One of several animations is chosen by
 * index, each with its own msecs-per-frame rate, and apply() counts elapsed time down and then
 * copies the next frame's texture id into the sprite through setTexture(). Frames only lend their
 * textures, so they must be bound before use. The constructor warns when a frame's size differs
 * from the first frame, because the sprite draws at its own size.
 */
package com.elravik.android.unique_rabbit;

import android.os.Bundle;
import android.util.Log;

public class SpriteAnimation
{
  /**
   * Integer division makes these 83 and 166 msecs.
   */
  public static final int ANIMATE_NORMAL = 1000 / 12;  // msecs per frame (12 frames per second)
  public static final int ANIMATE_SLOW = 1000 / 6;     // msecs per frame (6 frames per second)

  private final Sprite[][] _animations;
  private final int[] _anim_frame_msecs;  // Frame-advance rates for each animation.
  
  private int _anim_idx = 0;
  private int _frame_idx = 0;
  private int _msecs_until_advance = 0;

  // ------------------------------------------------------------------------------

  public SpriteAnimation(Sprite[][] animation_list, int[] animation_rates_list)
  {
    _animations = animation_list;
    _anim_frame_msecs = animation_rates_list;

    // The first frame of the first animation must be non-null, since it is the size reference.
    Sprite comparison = animation_list[0][0];
    for (Sprite[] animation : animation_list)
    {
      for (Sprite sprite : animation)
      {
        if (sprite != null)  // A null frame means the previous frame is held.
        {
          if (sprite._width != comparison._width || sprite._height != comparison._height)
          {
            Log.w("SpriteAnimate", "Sprite size mismatch: w1="+sprite._width+" w2="+comparison._width+" h1="+sprite._height+" h2="+comparison._height);
          }
        }
      }
    }
  }

  // ------------------------------------------------------------------------------

  public void onSaveInstanceState(String key, Bundle savedInstanceState)
  {
    savedInstanceState.putInt(key+".anim_idx", _anim_idx);
    savedInstanceState.putInt(key+".frame_idx", _frame_idx);
    savedInstanceState.putInt(key+".msecs_until_advance", _msecs_until_advance);
  }

  public void onRestoreInstanceState(String key, Bundle savedInstanceState)
  {
    _anim_idx = savedInstanceState.getInt(key+".anim_idx");
    _frame_idx = savedInstanceState.getInt(key+".frame_idx");
    _msecs_until_advance = savedInstanceState.getInt(key+".msecs_until_advance");
  }

  // ------------------------------------------------------------------------------

  public void reset(Sprite sprite)
  {
    setAnimation(sprite, 0);
  }
    
  // ------------------------------------------------------------------------------
  
  public synchronized void setAnimation(Sprite sprite, int anim_idx)
  {
    _anim_idx = anim_idx;
    _frame_idx = 0;
    // anim_idx must be valid in both arrays, and that animation's frame 0 must be non-null.
    _msecs_until_advance = _anim_frame_msecs[_anim_idx];
    sprite.setTexture(_animations[_anim_idx][_frame_idx]);
  }

  public synchronized void apply(Sprite sprite, int msecs)
  {
    _msecs_until_advance -= msecs;
    if (_msecs_until_advance <= 0)
    {
      // The full period is reloaded and any overshoot is dropped.
      _msecs_until_advance = _anim_frame_msecs[_anim_idx];

      Sprite[] animation = _animations[_anim_idx];
      // Frames {A, B, null} show A, then B, then stay on B for good: the null at index 2 blocks
      // the advance, and index 2 is never past the end, so the loop never restarts.
      if (_frame_idx + 1 >= animation.length) _frame_idx = 0;      // Loop animation
      else if (animation[_frame_idx + 1] != null) ++_frame_idx;    // Hold on null frames.
      
      sprite.setTexture(animation[_frame_idx]);
    }
  }
}
