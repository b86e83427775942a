/*
 * Provides per-frame behaviours plugged into a Sprite. Each subclass keeps its own timers or
 * flags: reset(sprite) returns them to a start state, apply(sprite, msecs, target) advances them
 * by the elapsed milliseconds against a target sprite, and the save/restore pair stores them under
 * a caller's key. The behaviours move other sprites directly (orbiting planets, a carried acorn, a
 * thrown bullet, a respawned sprite), add or remove them through SpriteWorld, and rely on each
 * moved sprite's SpriteMotion for falling and landing. Two subclasses hand out Runnables whose
 * run() changes their state from outside apply().
 */
package com.elravik.android.unique_rabbit;

import android.os.Bundle;
import android.util.FloatMath;

import java.util.Random;

public abstract class SpriteAI
{
  public abstract void onSaveInstanceState(String key, Bundle savedInstanceState);
  public abstract void onRestoreInstanceState(String key, Bundle savedInstanceState);

  public abstract void reset(Sprite sprite);
  public abstract void apply(Sprite sprite, int msecs, Sprite target);

  // ------------------------------------------------------------------------------

  public static class SpinnyAI extends SpriteAI
  {
    /**
     * The orbiting sprites, laid on one line running out from the owner's centre, with index 0 at
     * the centre.
     */
    private final Sprite[] _planets;
    private final float _rotation_per_msec;
    private final boolean _clockwise;
    private final float _max_distance;

    private float _radians = 0;

    public SpinnyAI(Sprite[] planets, float distance, int msecs_per_rotation, boolean clockwise)
    {
      _planets = planets;
      _max_distance = distance;
      // For example, 2000 msecs per rotation gives about 0.00314 radians per msec, so a 16 msec
      // frame turns the line about 0.05 radians.
      _rotation_per_msec = (2f * (float)Math.PI) / msecs_per_rotation;  // 2pi = full rotation.
      _clockwise = clockwise;
    }

    @Override
    public void onSaveInstanceState(String key, Bundle savedInstanceState)
    {
      savedInstanceState.putFloat(key+".msecs", _radians);
    }

    @Override
    public void onRestoreInstanceState(String key, Bundle savedInstanceState)
    {
      _radians = savedInstanceState.getFloat(key+".msecs");
    }

    @Override
    public void reset(Sprite sprite)
    {
      _radians = 0;
      reposition(sprite);
    }

    @Override
    public void apply(Sprite sprite, int msecs, Sprite target)
    {
      _radians += (_rotation_per_msec * msecs);
      reposition(sprite);
    }

    private void reposition(Sprite sprite)
    {
      float x0 = sprite._x + sprite._width / 2f;
      float y0 = sprite._y + sprite._height / 2f;

      // Negating the angle reverses the direction in which the sine runs, which gives the
      // clockwise turn.
      float direction = _clockwise ? (- _radians) : _radians;
      float dx = FloatMath.cos(direction);
      float dy = FloatMath.sin(direction);
      
      // Spacing is the distance divided by the count, and the first multiplier is 0, so the
      // outermost planet sits at (n-1)/n of the distance: 4 planets over 100 units land at 0, 25,
      // 50 and 75.
      float grid_distance = _max_distance / _planets.length;

      for (int i = 0; i < _planets.length; ++i)
      {
        Sprite planet = _planets[i];
        float multiplier = i * grid_distance;
        // Subtracting half the planet's size centres each planet on its point.
        planet._x = x0 + multiplier * dx - planet._width / 2f;
        planet._y = y0 + multiplier * dy - planet._height / 2f;
      }
    }
  }

  // ------------------------------------------------------------------------------
  
  public static class RepeatAI extends SpriteAI
  {
    private final int _delay_msecs;
    private final Runnable _callback;

    /**
     * Starts at 0, so if reset() has not run, the first apply() with positive msecs fires the
     * callback at once.
     */
    private int _msecs_remaining = 0;

    public RepeatAI(Runnable callback, int delay_msecs)
    {
      _callback = callback;
      _delay_msecs = delay_msecs;
    }

    @Override
    public void onSaveInstanceState(String key, Bundle savedInstanceState)
    {
      savedInstanceState.putInt(key+".msecs_remaining", _msecs_remaining);
    }

    @Override
    public void onRestoreInstanceState(String key, Bundle savedInstanceState)
    {
      _msecs_remaining = savedInstanceState.getInt(key+".msecs_remaining");
    }

    @Override
    public void reset(Sprite sprite)
    {
      _msecs_remaining = _delay_msecs;
    }
    
    @Override
    public void apply(Sprite sprite, int msecs, Sprite target)
    {
      _msecs_remaining -= msecs;
      // Fires only when strictly below zero, and the overshoot is dropped: with a 1000 msec delay
      // and 16 msec frames, the 63rd frame reaches -8 and the countdown restarts at a full 1000.
      if (_msecs_remaining < 0)
      {
        _msecs_remaining = _delay_msecs;
        if (_callback != null) _callback.run();
      }
    }
  }

  // ------------------------------------------------------------------------------

  public static class RespawnAI extends SpriteAI
  {
    private final Sprite _respawn_sprite;
    private final float _x_delta;
    private final int _respawn_msecs;
    private final SpriteWorld _sprite_world;

    /**
     * -1 means idle; any other value counts the milliseconds since the respawn was armed.
     */
    private int _accumulated_msecs = -1;

    public RespawnAI(Sprite respawn_sprite, float x_delta, int respawn_msecs, SpriteWorld sprite_world)
    {
      _respawn_sprite = respawn_sprite;
      _x_delta = x_delta;
      _respawn_msecs = respawn_msecs;
      _sprite_world = sprite_world;
    }

    @Override
    public void onSaveInstanceState(String key, Bundle savedInstanceState)
    {
      savedInstanceState.putInt(key+".accumulated_msecs", _accumulated_msecs);
    }

    @Override
    public void onRestoreInstanceState(String key, Bundle savedInstanceState)
    {
      _accumulated_msecs = savedInstanceState.getInt(key+".accumulated_msecs");
    }

    @Override
    public void apply(Sprite sprite, int msecs, Sprite target)
    {
      if (_accumulated_msecs != -1)
      {
        _accumulated_msecs += msecs;
        // Strictly more than _respawn_msecs must pass; then the countdown returns to idle before
        // anything else runs.
        if (_accumulated_msecs > _respawn_msecs)
        {
          _accumulated_msecs = -1;  // Stop re-triggering.
          // reset() places the respawn sprite beside this sprite and adds it to the world, and
          // only then does fallFromSky run on it.
          reset(sprite);
          _sprite_world.fallFromSky(_respawn_sprite);
        }
      }
    }

    @Override
    public void reset(Sprite sprite)
    {
      // The respawn sprite is detached and reset, then placed _x_delta to the side of this sprite
      // at the same height.
      _respawn_sprite.removeFromSpriteList();
      _respawn_sprite.reset();
      _respawn_sprite._x = sprite._x + _x_delta;
      _respawn_sprite._y = sprite._y;
      _sprite_world.addSprite(_respawn_sprite, SpriteWorld.TRACK_PLAYER);
      _accumulated_msecs = -1;  // Reset countdown.
    }

    public Runnable makeEligibleForRespawn()
    {
      return new Runnable()
      {
        @Override
        public void run()
        {
          // Starts only from idle, so repeated triggers during a countdown do not restart it.
          if (_accumulated_msecs == -1) _accumulated_msecs = 0;  // Make this begin the countdown.
        }
      };
    }
  }

  // ------------------------------------------------------------------------------

  public static class BirdAI extends SpriteAI
  {
    private final Sprite _acorn;
    private final SpriteWorld _sprite_world;
    private final boolean _stationary;

    /**
     * True once the acorn has been let go, or from the start when there is no acorn.
     */
    private boolean _dropped;

    public BirdAI(Sprite bird_sprite, boolean stationary, Sprite acorn_sprite, SpriteWorld sprite_world)
    {
      _stationary = stationary;
      _acorn = acorn_sprite;
      _sprite_world = sprite_world;
      // reset() runs from the constructor, so the fields above must be assigned first; the bird
      // needs a motion component unless it is stationary, and the acorn always needs one.
      reset(bird_sprite);
    }

    @Override
    public void onSaveInstanceState(String key, Bundle savedInstanceState)
    {
      savedInstanceState.putBoolean(key+".dropped", _dropped);
    }

    @Override
    public void onRestoreInstanceState(String key, Bundle savedInstanceState)
    {
      _dropped = savedInstanceState.getBoolean(key+".dropped");
    }

    private static void positionAcorn(Sprite bird, Sprite acorn)
    {
      acorn._x = bird._x;
      acorn._y = bird._y - acorn._height + acorn._height/4;  // Acorn overlaps the bird by a quarter of its height.
    }
    
    @Override
    public void reset(Sprite bird)
    {
      if (_acorn != null)
      {
        _acorn.removeFromSpriteList();
        _acorn.reset();
        positionAcorn(bird, _acorn);
        _sprite_world.addSprite(_acorn, SpriteWorld.TRACK_PLAYER);
      }
      _dropped = _acorn == null;

      if (! _stationary)
      {
        // A negative speed moves toward smaller x.
        bird._sprite_motion.jog(-SpriteMotion.BIRD_SPEED);
      }
      if (_acorn != null)
      {
        // The acorn gets the same horizontal speed, so it keeps pace with the bird after release.
        _acorn._sprite_motion.jog(-SpriteMotion.BIRD_SPEED);
      }
    }
    
    @Override
    public void apply(Sprite bird, int msecs, Sprite target)
    {
      if (! _dropped)
      {
        // While held, the acorn is pinned to the bird each frame, and the tiny DROP_SPEED keeps
        // its motion in the airborne branch, so it starts falling as soon as the pinning stops.
        positionAcorn(bird, _acorn);
        _acorn._sprite_motion.jump(SpriteMotion.DROP_SPEED);

        float dx = bird._x - target._x;
        // Any gap under 200 units releases the acorn, including a negative gap once the bird has
        // passed the target.
        if (dx < 200f) _dropped = true;
      }
    }
  }

  // ------------------------------------------------------------------------------

  public static class ThrowAI extends SpriteAI
  {
    /**
     * The throw angle range in radians, measured up from the horizontal; MIN_ANGLE is 45 degrees.
     */
    private static final float MIN_ANGLE = 0.25f * (float)Math.PI;
    private static final float MAX_ANGLE = 1.4835298f;

    private final Sprite _bullet;
    private final int _between_throw_msecs;
    private final int _bullet_hold_msecs;
    private final SpriteWorld _sprite_world;
    private final Random _random = new Random();

    /**
     * Counts down to the next throw; _holding marks the bullet as sitting on the parent, waiting
     * to be thrown.
     */
    private int _msecs_remaining = 0;
    private boolean _holding = false;

    public ThrowAI(Sprite parent, Sprite bullet_sprite, int between_throw_msecs, int bullet_hold_msecs, SpriteWorld sprite_world)
    {
      _bullet = bullet_sprite;
      _sprite_world = sprite_world;
      _between_throw_msecs = between_throw_msecs;
      _bullet_hold_msecs = bullet_hold_msecs;
      reset(parent);
    }

    @Override
    public void onSaveInstanceState(String key, Bundle savedInstanceState)
    {
      savedInstanceState.putInt(key+".msecs_remaining", _msecs_remaining);
      savedInstanceState.putBoolean(key+".holding", _holding);
    }

    @Override
    public void onRestoreInstanceState(String key, Bundle savedInstanceState)
    {
      _msecs_remaining = savedInstanceState.getInt(key+".msecs_remaining");
      _holding = savedInstanceState.getBoolean(key+".holding");
    }

    @Override
    public void reset(Sprite parent)
    {
      _bullet.removeFromSpriteList();
      _msecs_remaining = _between_throw_msecs;
      _holding = false;
    }
    
    @Override
    public void apply(Sprite parent, int msecs, Sprite target)
    {
      _msecs_remaining -= msecs;

      // The holding window is the last _bullet_hold_msecs before a throw: with 3000 msecs between
      // throws and 500 held, the bullet appears after 2500 msecs. The centring uses integer
      // division, so widths of 50 and 15 give an offset of 17.
      if (_msecs_remaining <= _bullet_hold_msecs)
      {
        // Keep the bullet above the parent.
        _bullet._x = parent._x + (parent._width - _bullet._width) / 2;
        
        // The first frame of the window re-adds the bullet and drops it onto the parent; later
        // frames only keep it centred.
        if (! _holding)
        {
          _holding = true;
          
          // Add it on top of the parent so we get depth-trickery when we throw it.
          _bullet.removeFromSpriteList();
          _bullet.reset();
          _sprite_world.addSprite(_bullet, SpriteWorld.TRACK_PLAYER);
          
          // Drop the bullet onto the top of the parent.
          float launch_y = parent._y + parent._height;
          // The one-shot landing height stops the bullet on the parent's top instead of its usual
          // floor; SpriteMotion restores the usual floor after it lands.
          _bullet._sprite_motion.overrideLandY(launch_y);
          _sprite_world.fallFromSky(_bullet);
        }
      }
      
      if (_msecs_remaining < 0)
      {
        _msecs_remaining = _between_throw_msecs;
        _holding = false;

        // Throw at a random angle between MIN_ANGLE and MAX_ANGLE, toward the target.
        
        float angle = MIN_ANGLE + _random.nextFloat() * (MAX_ANGLE - MIN_ANGLE);
        // For example, an angle of 0.25π gives dx and dy of about 0.849 units per msec each.
        float dy = SpriteMotion.THROW_SPEED * FloatMath.sin(angle);
        float dx = SpriteMotion.THROW_SPEED * FloatMath.cos(angle);

        // The throw is mirrored when the target is to the parent's left.
        if (target._x < parent._x) dx = -dx;
        
        _bullet._sprite_motion.jog(dx);
        _bullet._sprite_motion.jump(dy);
      }
    }

    /**
     * Whoever runs this decides when the bullet is discarded; a call made during the holding
     * window is ignored.
     */
    public Runnable bulletLandCallback()
    {
      return new Runnable()
      {
        @Override
        public void run()
        {
          if (! _holding)  // Only discard the bullet once it has been thrown.
          {
            _bullet.removeFromSpriteList();
          }
        }
      };
    }
  }
}
