/*
 * Unit tests that drive sprite parts by hand with fixed millisecond steps, then check positions,
 * texture ids and how often callbacks ran. The sprite helper places a new sprite. The frame helper
 * makes a 10×10 sprite that only carries a texture id, for use as an animation frame or a patrol
 * facing. The texture helper reads a sprite's private texture id back through JobsTest reflection,
 * and _count is a shared callback that only bumps _calls.
 */
package com.elravik.android.unique_rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sprites and their parts: motion, animation, lists, squish, patrol, AI and trenches.
 */
@RunWith(RobolectricTestRunner.class)
public class SpriteTest {
  /**
   * JUnit makes a new test instance for each method, so each test's count starts at zero.
   */
  private int _calls = 0;
  private final Runnable _count = new Runnable() {
    @Override public void run() {
      _calls++;
    }
  };

  private static Sprite sprite(float x, float y, int w, int h, int type) {
    Sprite sprite = new Sprite(w, h, type);
    sprite._x = x;
    sprite._y = y;
    return sprite;
  }

  private static int texture(Sprite sprite) {
    return JobsTest.<Integer>field(sprite, "_texture_id");
  }

  private static Sprite frame(int texture_id) {
    Sprite frame = new Sprite(10, 10, 0);
    JobsTest.set(frame, "_texture_id", texture_id);
    return frame;
  }

  @Test
  public void motionLandsOnItsFloorOnceAndALandingOverrideHoldsForOneLanding() {
    Sprite s = sprite(0, 0, 10, 10, 1);
    // The floor is y 0 and the landing callback is _count.
    SpriteMotion motion = new SpriteMotion(0, _count);
    motion.jump(0.1f);
    motion.apply(s, 100);
    // A 0.1 jump is back on the floor within one 100 ms step and fires the callback once; a step
    // with no jump fires nothing more.
    assertEquals(0, s._y, 0);
    assertEquals(1, _calls);
    motion.apply(s, 100);
    assertEquals(1, _calls);

    // The next landing goes to −50 instead of the floor.
    motion.overrideLandY(-50);
    motion.jump(0.1f);
    motion.apply(s, 100);
    motion.apply(s, 100);
    // Falling to −50 takes longer: after two 100 ms steps it has not landed, and the third lands
    // it.
    assertEquals(1, _calls);
    motion.apply(s, 100);
    assertEquals(-50, s._y, 0);
    assertEquals(2, _calls);
    // The override was spent on that landing, so this jump lands on 0 again.
    motion.jump(0.1f);
    motion.apply(s, 100);
    assertEquals(0, s._y, 0);
    assertEquals(3, _calls);
  }

  @Test
  public void motionResetSnapsAnAirborneSpriteToItsFloor() {
    Sprite s = sprite(5, 30, 10, 10, 1);
    // The floor is 10 and there is no landing callback.
    SpriteMotion motion = new SpriteMotion(10, null);
    // A sprite that has not jumped keeps y 30 on reset, even though it is above the floor.
    motion.reset(s);
    assertEquals(30, s._y, 0);
    motion.jog(1);
    motion.jump(0.5f);
    motion.apply(s, 10);
    // After one 10 ms step at jog 1, which moved x from 5 to 15, the sprite is mid-air; reset
    // drops y to the floor at 10, keeps x and sets prev_x to match it.
    motion.reset(s);
    assertEquals(10, s._y, 0);
    assertEquals(15, s._x, 0);
    assertEquals(15, s.prev_x(), 0);
    // The jog is gone after reset, since another step leaves x at 15.
    motion.apply(s, 10);
    assertEquals(15, s._x, 0);
  }

  @Test
  public void animationHoldsOnANullFrameAndLoopsAtTheEnd() {
    Sprite s = sprite(0, 0, 10, 10, 1);
    SpriteAnimation animation = new SpriteAnimation(
        new Sprite[][] {{frame(1), frame(2), null}, {frame(3), frame(4)}}, new int[] {100, 50});
    // setAnimation shows the first frame at once.
    animation.setAnimation(s, 0);
    assertEquals(1, texture(s));
    animation.apply(s, 99);
    assertEquals(1, texture(s));
    // Even a 1000 ms step stops at frame 2, because the empty slot after it holds the animation
    // there instead of looping.
    animation.apply(s, 1000);
    assertEquals(2, texture(s));
    animation.apply(s, 100);
    animation.apply(s, 100);
    assertEquals(2, texture(s));
    animation.setAnimation(s, 1);
    animation.apply(s, 50);
    assertEquals(4, texture(s));
    // Past its last frame, animation 1 loops back to texture 3.
    animation.apply(s, 50);
    assertEquals(3, texture(s));
  }

  @Test
  public void aListTakesAddsAndRemovesWhileItIsIterated() {
    Sprite.SpriteList list = new Sprite.SpriteList();
    Sprite a = sprite(0, 0, 1, 1, 0), b = sprite(0, 0, 1, 1, 0), c = sprite(0, 0, 1, 1, 0);
    Sprite d = sprite(0, 0, 1, 1, 0), e = sprite(0, 0, 1, 1, 0);
    // add puts each sprite at the front, so the list runs c, b, a.
    list.add(a);
    list.add(b);
    list.add(c);
    List<Sprite> visited = new ArrayList<Sprite>();
    for (Sprite s : list) {
      visited.add(s);
      if (s == c) {
        // b is removed before the loop reaches it, so it is never visited; d goes in at the front,
        // behind the loop.
        list.remove(b);
        list.add(d);
      }
      if (s == a) {
        // e goes in after a, and a comes out while it is the current sprite; the loop still ends
        // without reaching e.
        list.addAfter(e, a);
        list.remove(a);
      }
    }
    assertEquals(List.of(c, a), visited);
    // Removed sprites are orphans again.
    assertTrue(b.isOrphan() && a.isOrphan());
    visited.clear();
    // The first loop ran to its end, which frees the list's single iterator for this loop.
    for (Sprite s : list) {
      visited.add(s);
    }
    assertEquals(List.of(d, c, e), visited);
    try {
      // c already belongs to this list, so adding it again throws.
      list.add(c);
      fail();
    } catch (RuntimeException expected) {
    }
    try {
      // Removing a sprite from a list that does not hold it throws.
      new Sprite.SpriteList().remove(c);
      fail();
    } catch (RuntimeException expected) {
    }
  }

  @Test
  public void aListHasOneIteratorAtATime() {
    Sprite.SpriteList list = new Sprite.SpriteList();
    list.add(sprite(0, 0, 1, 1, 0));
    list.iterator();
    try {
      list.iterator();
      fail();
    } catch (RuntimeException expected) {
    }
    // A SpriteListShadow over the same list can iterate while the list's own iterator is still
    // taken.
    Sprite.SpriteListShadow shadow = new Sprite.SpriteListShadow(list);
    assertTrue(shadow.iterator().hasNext());
    // releaseIterator gives the iterator back without running it to its end.
    list.releaseIterator();
    assertTrue(list.iterator().hasNext());
  }

  @Test
  public void aSquishShrinksTheSpriteThenRemovesItBeforeItsCallback() {
    Sprite.SpriteList list = new Sprite.SpriteList();
    final Sprite s = sprite(0, 0, 10, 40, 8);
    list.add(s);
    // The callback asserts that the sprite has already left its list by the time it runs.
    s._sprite_squish = new SpriteSquish(new Runnable() {
      @Override public void run() {
        assertTrue(s.isOrphan());
        _calls++;
      }
    }, true);
    // The first squish starts and returns true; once it is under way, another squish returns
    // false.
    assertTrue(s._sprite_squish.squish());
    s._sprite_squish.apply(s, 125);
    assertFalse(s._sprite_squish.squish());
    // At 125 ms in, squishedHeight turns 40 into 30.
    assertEquals(30, s._sprite_squish.squishedHeight(40));
    s._sprite_squish.apply(s, 375);
    // At 500 ms in total the sprite is still listed; one more millisecond ends the squish, removes
    // the sprite and runs the callback once.
    assertFalse(s.isOrphan());
    s._sprite_squish.apply(s, 1);
    assertEquals(1, _calls);
    assertFalse(s._sprite_squish.active());
    // Once the squish is over, it no longer changes the height.
    assertEquals(40, s._sprite_squish.squishedHeight(40));

    Sprite kept = sprite(0, 0, 10, 40, 8);
    list.add(kept);
    // With false as the second argument, the sprite stays in its list after the squish ends.
    SpriteSquish squish = new SpriteSquish(null, false);
    squish.squish();
    squish.apply(kept, 501);
    assertFalse(kept.isOrphan());
  }

  @Test
  public void aBossSquishesOnlyWhenItsHealthIsUsedUp() {
    Health health = new Health(JobsTest.app(), true);
    Sprite boss = sprite(0, 0, 10, 40, 8);
    SpriteSquishBoss squish = new SpriteSquishBoss(_count, false, health);
    // With this Health, each of the first four hits returns true but leaves the squish inactive.
    for (int hit = 1; hit <= 4; hit++) {
      assertTrue(squish.squish());
      assertFalse(squish.active());
      squish.apply(boss, 500);
    }
    // The fifth hit makes the squish active, and after 501 ms it runs its callback once.
    assertTrue(squish.squish());
    assertTrue(squish.active());
    squish.apply(boss, 501);
    assertEquals(1, _calls);
  }

  @Test
  public void aPatrolTurnsAtItsBoundsAtObstaclesTrenchWallsAndEnemiesAhead() {
    SpriteWorld world = new SpriteWorld();
    // Texture 1 marks the left frame and texture 2 the right one.
    Sprite left = frame(1), right = frame(2);
    Sprite owner = sprite(100, 0, 10, 10, 8);
    owner._sprite_motion = new SpriteMotion(0, null);
    // The owner starts at 100 with a range of 40; this patrol turns right on reaching 60 and still
    // faces right at 100000.
    SpritePatrol patrol = new SpritePatrol(owner, left, right, 40, -1);
    // The first apply shows the left frame.
    patrol.apply(owner, world);
    assertEquals(1, texture(owner));
    owner._x = 60;
    patrol.apply(owner, world);
    assertEquals(2, texture(owner));
    owner._x = 100000;
    patrol.apply(owner, world);
    assertEquals(2, texture(owner));

    // An obstacle 5 past the owner on track 3 turns it left and puts it back at 99995.
    world.addSprite(sprite(100005, 0, 20, 20, 2), 3);
    patrol.apply(owner, world);
    assertEquals(1, texture(owner));
    assertEquals(99995, owner._x, 0);

    // A width-50 trench at 49950 on track 2 turns the owner at its walls: from 99960 the owner is
    // put at 100000 facing right, and from 99910 at 99890 facing left.
    Sprite trench = new SpriteTrench(50);
    trench._x = 49950;
    world.addSprite(trench, 2);
    owner._x = 99960;
    patrol.apply(owner, world);
    assertEquals(2, texture(owner));
    assertEquals(100000, owner._x, 0);
    owner._x = 99910;
    patrol.apply(owner, world);
    assertEquals(1, texture(owner));
    assertEquals(99890, owner._x, 0);

    // Take an enemy at 200000 on track 3. From 200005, facing left toward it, the owner turns
    // right; from 199995, facing it again, the owner turns left.
    world.addSprite(sprite(200000, 0, 10, 10, 8), 3);
    owner._x = 200005;
    patrol.apply(owner, world);
    assertEquals(2, texture(owner));
    owner._x = 199995;
    patrol.apply(owner, world);
    assertEquals(1, texture(owner));
    // With the enemy now behind it, another apply does not turn the owner back.
    patrol.apply(owner, world);
    assertEquals(1, texture(owner));
  }

  @Test
  public void repeatAndRespawnAisCountTheirTime() {
    SpriteAI.RepeatAI repeat = new SpriteAI.RepeatAI(_count, 1000);
    Sprite s = sprite(0, 0, 10, 10, 8);
    repeat.reset(s);
    // Sixty-two frames of 16 ms make 992 ms, short of 1000; the 63rd frame reaches 1008 and fires
    // once.
    for (int frame = 1; frame <= 62; frame++) {
      repeat.apply(s, 16, null);
    }
    assertEquals(0, _calls);
    repeat.apply(s, 16, null);
    assertEquals(1, _calls);
    // The count starts over at the call, so a further 999 ms is not enough.
    repeat.apply(s, 999, null);
    assertEquals(1, _calls);

    SpriteWorld world = new SpriteWorld();
    // A 640×384 surface sets the height the frog is dropped from.
    world.onSurfaceChanged(640, 384);
    Sprite frog = sprite(300, 0, 10, 10, 8);
    frog._sprite_motion = new SpriteMotion(0, null);
    Sprite point = sprite(300, 0, 10, 10, 0);
    SpriteAI.RespawnAI respawn = new SpriteAI.RespawnAI(frog, 20, 2000, world);
    // Before the frog is made eligible, even 5000 ms brings nothing back.
    respawn.apply(point, 5000, null);
    assertTrue(frog.isOrphan());
    Runnable eligible = respawn.makeEligibleForRespawn();
    eligible.run();
    respawn.apply(point, 1500, null);
    // Running the eligibility runnable a second time does not restart the wait: 1500 + 500 ms
    // leaves the frog out, and one more millisecond brings it back.
    eligible.run();
    respawn.apply(point, 500, null);
    assertTrue(frog.isOrphan());
    respawn.apply(point, 1, null);
    assertFalse(frog.isOrphan());
    // x is the point's 300 plus the offset of 20; y 288 is three quarters of the 384 surface
    // height.
    assertEquals(320, frog._x, 0);
    assertEquals(288, frog._y, 0);
  }

  @Test
  public void aBirdCarriesItsAcornUntilItIsWithin200OfTheTarget() {
    SpriteWorld world = new SpriteWorld();
    Sprite bird = sprite(500, 100, 10, 10, 8);
    bird._sprite_motion = new SpriteMotion(100, null);
    Sprite acorn = sprite(0, 0, 4, 8, 8);
    acorn._sprite_motion = new SpriteMotion(0, null);
    SpriteAI.BirdAI ai = new SpriteAI.BirdAI(bird, false, acorn, world);
    // The constructor already puts the acorn at y 94, with the bird at 100.
    assertEquals(94, acorn._y, 0);
    Sprite target = sprite(250, 0, 10, 10, 1);
    ai.apply(bird, 16, target);
    bird._x = 450;
    // At 450 the bird is exactly 200 from the target at 250 and still carries the acorn along its
    // x.
    ai.apply(bird, 16, target);
    assertEquals(450, acorn._x, 0);
    bird._x = 449;
    // At 449, 199 away, the bird lets go, so the acorn stays at 449 when the bird moves on to 400.
    ai.apply(bird, 16, target);
    bird._x = 400;
    ai.apply(bird, 16, target);
    assertEquals(449, acorn._x, 0);
  }

  @Test
  public void aThrowerHoldsItsBulletOnItsHeadThenThrowsItAtTheTarget() {
    SpriteWorld world = new SpriteWorld();
    Sprite hare = sprite(500, 0, 20, 40, 8);
    Sprite bullet = sprite(0, 0, 4, 4, 8);
    SpriteAI.ThrowAI ai = new SpriteAI.ThrowAI(hare, bullet, 5000, 1000, world);
    // The bullet's landing callback comes from the thrower, so a landing after a throw removes the
    // bullet.
    bullet._sprite_motion = new SpriteMotion(0, ai.bulletLandCallback());
    Sprite target = sprite(100, 0, 10, 10, 1);
    // Before 4000 ms the bullet is still an orphan; at 4000 ms it appears at x 508 over the hare.
    ai.apply(hare, 3999, target);
    assertTrue(bullet.isOrphan());
    ai.apply(hare, 1, target);
    assertFalse(bullet.isOrphan());
    assertEquals(508, bullet._x, 0);
    // The bullet's motion rests it at y 40, the top of the 40-high hare, and landing there does
    // not remove it.
    bullet._sprite_motion.apply(bullet, 1000);
    assertEquals(40, bullet._y, 0);
    assertFalse(bullet.isOrphan());
    // At 5000 ms the bullet is still held with no sideways speed; one millisecond later it is
    // thrown up and to the left, toward the target at 100.
    ai.apply(hare, 1000, target);
    assertEquals(0, JobsTest.<Float>field(bullet._sprite_motion, "_dxdt"), 0);
    ai.apply(hare, 1, target);
    assertTrue(JobsTest.<Float>field(bullet._sprite_motion, "_dxdt") < 0);
    assertTrue(JobsTest.<Float>field(bullet._sprite_motion, "_dydt") > 0);
    // Its landing after the throw removes it.
    bullet._sprite_motion.apply(bullet, 1000);
    assertTrue(bullet.isOrphan());
  }

  @Test
  public void aSpinnyTurnsItsPlanetsOnASpokeFromItsCentre() {
    Sprite[] planets = {sprite(0, 0, 4, 4, 8), sprite(0, 0, 4, 4, 8), sprite(0, 0, 4, 4, 8)};
    Sprite centre = sprite(100, 100, 20, 20, 2);
    // Three planets sit on one spoke that turns counter-clockwise once per 4000 ms, so 1000 ms is
    // a quarter turn.
    SpriteAI.SpinnyAI ai = new SpriteAI.SpinnyAI(planets, 300, 4000, false);
    // reset points the spoke along +x from the hub: planets[1] is at 208, 100 out, and planets[2]
    // is level with the hub at y 108.
    ai.reset(centre);
    assertEquals(208, planets[1]._x, 1e-3);
    assertEquals(108, planets[2]._y, 1e-3);
    // A quarter turn moves planets[2] to x 108 and y 308, which is 200 above the hub.
    ai.apply(centre, 1000, null);
    assertEquals(108, planets[2]._x, 1e-3);
    assertEquals(308, planets[2]._y, 1e-3);
    // After the same 1000 ms, the clockwise spinny, fresh and not reset, sends planets[2] to −92,
    // 200 below, while planets[0] stays at the hub's 108.
    SpriteAI.SpinnyAI clockwise = new SpriteAI.SpinnyAI(planets, 300, 4000, true);
    clockwise.apply(centre, 1000, null);
    assertEquals(-92, planets[2]._y, 1e-3);
    assertEquals(108, planets[0]._y, 1e-3);
  }

  @Test
  public void aTrenchCatchesACentreInItsSpanOnTheGroundOnly() {
    assertEquals(2, SpriteTrench.parallaxScale(1, 3), 0);
    assertEquals(1.5f, SpriteTrench.parallaxScale(3, 4), 0);
    Sprite trench = new SpriteTrench(50);
    trench._x = 100;
    SpriteTrench t = (SpriteTrench) trench;
    // With the trench at 100 and width 50, an 80-wide sprite on the ground is caught for x 160 to
    // 260 inclusive, which are centres 200 to 300; at y 1 it is not caught.
    assertTrue(t.collision(sprite(160, 0, 80, 40, 1)));
    assertTrue(t.collision(sprite(260, 0, 80, 40, 1)));
    assertFalse(t.collision(sprite(261, 0, 80, 40, 1)));
    assertFalse(t.collision(sprite(159, 0, 80, 40, 1)));
    assertFalse(t.collision(sprite(200, 1, 80, 40, 1)));
  }
}
