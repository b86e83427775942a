/*
 * Checks SpriteWorld on its own. The tests cover clamping the player to the world and scrolling
 * the view, which sprites each track's visible list holds as the view moves, and how an obstacle
 * pushes the player back. They also cover placing the player clear of trenches and enemies, and
 * dropping a sprite from the sky. Each test gets a new world, because JUnit makes a new instance
 * for each method.
 */
package com.elravik.android.unique_rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpriteWorldTest {
  private final SpriteWorld _world = new SpriteWorld();

  private static Sprite sprite(float x, float y, int w, int h, int type) {
    Sprite sprite = new Sprite(w, h, type);
    sprite._x = x;
    sprite._y = y;
    return sprite;
  }

  /**
   * Copies a track's private _visible list, in its own order, read through JobsTest reflection.
   */
  private List<Sprite> visible(int track) {
    Object[] tracks = JobsTest.field(_world, "_sprite_tracks");
    List<Sprite> sprites = new ArrayList<Sprite>();
    for (Sprite sprite : JobsTest.<Sprite.SpriteList>field(tracks[track], "_visible")) {
      sprites.add(sprite);
    }
    return sprites;
  }

  @Test
  public void thePlayerStaysInTheWorldAndTheViewFollowsPastItsThresholds() {
    _world.setWorldSize(2000);
    _world.onSurfaceChanged(800, 480);
    Sprite player = sprite(-5, 0, 100, 100, 1);
    // From −5 the player is clamped to 0 and the view moves, so scrollWorld returns true; a second
    // call with nothing changed returns false.
    assertTrue(_world.scrollWorld(player));
    assertEquals(0, player._x, 0);
    assertEquals(100, JobsTest.<Float>field(_world, "_viewport_center"), 0);
    assertFalse(_world.scrollWorld(player));
    player._x = 1950;
    // At 1950, a 100-wide player is clamped to 1900 and the view centre reaches 2000.
    _world.scrollWorld(player);
    assertEquals(1900, player._x, 0);
    assertEquals(2000, JobsTest.<Float>field(_world, "_viewport_center"), 0);
    player._x = 1800;
    // With the centre at 2000, a player at 1800 moves nothing, while 1799 pulls the centre by one,
    // to 1999.
    assertFalse(_world.scrollWorld(player));
    player._x = 1799;
    assertTrue(_world.scrollWorld(player));
    assertEquals(1999, JobsTest.<Float>field(_world, "_viewport_center"), 0);
  }

  @Test
  public void spritesLeaveAndReturnToTheVisibleSetsAsTheViewMoves() {
    _world.setWorldSize(10000);
    _world.onSurfaceChanged(800, 480);
    Sprite near = sprite(500, 0, 10, 10, 2), right = sprite(900, 0, 10, 10, 2), left = sprite(-1000, 0, 10, 10, 2);
    Sprite scenery = sprite(500, 0, 10, 10, 0);
    _world.addSprite(near, 3);
    _world.addSprite(right, 3);
    _world.addSprite(left, 3);
    _world.addSprite(scenery, 0);
    // At the start only near, at 500, is visible on track 3.
    _world.updateVisible();
    assertEquals(List.of(near), visible(3));
    _world.scrollWorld(sprite(900, 0, 100, 100, 1));
    _world.updateVisible();
    // After the view follows a player at 900, right joins ahead of near, and track 0 shows the
    // scenery.
    assertEquals(List.of(right, near), visible(3));
    assertEquals(List.of(scenery), visible(0));
    _world.scrollWorld(sprite(0, 0, 100, 100, 1));
    _world.updateVisible();
    // Back at 0, near and right remain, while left at −1000 never shows.
    assertTrue(visible(3).containsAll(List.of(near, right)));
    assertFalse(visible(3).contains(left));
  }

  @Test
  public void anObstacleRewindsThePlayerKeepingTheFreeAxisAndReportsALandingOnTop() {
    _world.addSprite(sprite(100, 0, 50, 50, 2), 3);
    Sprite player = sprite(90, 41, 20, 20, 1);
    player._sprite_motion = new SpriteMotion(0, null);
    // The player came from above the 50-high obstacle, with a previous y of 81.
    player._sprite_motion._prev_x = 60;
    player._sprite_motion._prev_y = 81;
    // Only y is rewound: x stays 90, y goes to 51 on top, and the call returns true for the
    // landing.
    assertTrue(_world.applyObstacles(player));
    assertEquals(90, player._x, 0);
    assertEquals(51, player._y, 0);

    player._x = 85;
    player._y = 0;
    player._sprite_motion._prev_x = 70;
    player._sprite_motion._prev_y = 0;
    assertFalse(_world.applyObstacles(player));
    // Hitting the side rewinds x to at most 80, y stays 0 and no landing is reported.
    assertTrue(player._x <= 80);
    assertEquals(0, player._y, 0);
  }

  @Test
  public void aSafePlacementLeavesTrenchesAndEnemiesBehind() {
    Sprite trench = new SpriteTrench(50);
    trench._x = 100;
    _world.addSprite(trench, 2);
    _world.addSprite(sprite(150, 0, 20, 20, 8), 3);
    Sprite player = sprite(260, 0, 20, 20, 1);
    // A player at 260 on the ground is inside the trench at 100 with width 50.
    assertSame(trench, _world.inTrench(player));
    _world.findSafePlacement(player);
    // findSafePlacement moves the player back to 120, clear of the trench and of the enemy at 150.
    assertEquals(120, player._x, 0);
    assertNull(_world.inTrench(player));
    player._y = 1;
    player._x = 250;
    // Off the ground at y 1, the player is not in the trench even at 250.
    assertNull(_world.inTrench(player));
  }

  @Test
  public void aSpriteFallsFromTheSkyOnlyWithMotion() {
    _world.onSurfaceChanged(800, 480);
    Sprite sprite = sprite(0, 0, 10, 10, 8);
    try {
      _world.fallFromSky(sprite);
      // AssertionError is not a RuntimeException, so the catch below does not swallow it.
      throw new AssertionError("no exception");
    } catch (RuntimeException expected) {
      // The failed drop left y unchanged.
      assertEquals(0, sprite._y, 0);
    }
    sprite._sprite_motion = new SpriteMotion(0, null);
    _world.fallFromSky(sprite);
    // With motion, the sprite is placed at 360, three quarters of the 480 height, and then falls.
    assertEquals(360, sprite._y, 0);
    sprite._sprite_motion.apply(sprite, 100);
    assertTrue(sprite._y < 360);
  }
}
