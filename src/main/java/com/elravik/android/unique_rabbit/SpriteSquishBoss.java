/*
 * Squish variant for a boss. squish first offers the hit to the boss health through gloom and
 * starts the squish timer only when that returns false. apply also advances the health by the same
 * elapsed milliseconds each frame.
 */
package com.elravik.android.unique_rabbit;

public class SpriteSquishBoss extends SpriteSquish {
  /////////////////////////////////////////////////////////////////////////////////////////////////
  ///////////////////////////// SpriteSquishBoss //////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////

  private final Health _boss_health;

  public SpriteSquishBoss(Runnable on_squished_callback, boolean squish_remove, Health boss_health) {
    super(on_squished_callback, squish_remove);
    _boss_health = boss_health;
  }

  @Override
  public boolean squish() {
    return _boss_health.gloom() || super.squish();
  }

  @Override
  public void apply(Sprite owner, int msecs) {
    super.apply(owner, msecs);
    _boss_health.apply(msecs);
  }
}
