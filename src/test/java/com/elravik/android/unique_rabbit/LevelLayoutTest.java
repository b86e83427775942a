package com.elravik.android.unique_rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelLayoutTest {
  private final SpriteWorld _world = new SpriteWorld();
  private final Sprite _rabbit = new Sprite(JobsTest.app(), R.drawable.rabbit, 1);
  private final TwoDee _dd = new TwoDeeCanvas(JobsTest.app(), 1);

  private LevelLayout layout(int resource_id) {
    return new LevelLayout(JobsTest.app(), _world, _dd, _rabbit, null, resource_id, 1);
  }

  private List<Sprite> sprites() {
    return JobsTest.field(_world, "_all_sprites");
  }

  private Sprite find(int resource_id) {
    for (Sprite sprite : sprites()) {
      if (sprite._resource_id == resource_id && !sprite.isOrphan()) {
        return sprite;
      }
    }
    throw new AssertionError("no sprite " + resource_id);
  }

  @Test
  public void spansAndTrenchesPlaceTheirContentOnTheRealLevels() {
    layout(R.xml.level_3);
    assertEquals(40, _rabbit._x, 0);
    assertEquals(1200, find(R.drawable.stone_small)._x, 0);
    assertEquals(2000, find(R.drawable.stone)._x, 0);
    SpriteTrench trench = null;
    for (Sprite sprite : sprites()) {
      if (sprite instanceof SpriteTrench && !(sprite instanceof SpriteWall)) {
        trench = (SpriteTrench) sprite;
      }
    }
    assertEquals(1300, trench._x, 0);
    assertEquals(80, trench._width);
    assertEquals(3840, JobsTest.<Float>field(_world, "_world_size"), 0);
    assertEquals(3800, find(R.drawable.apple)._x, 0);
  }

  private static List<String> scenery(List<Sprite> sprites) {
    List<String> scenery = new ArrayList<String>();
    for (Sprite sprite : sprites) {
      scenery.add(sprite._resource_id + "@" + sprite._x);
    }
    return scenery;
  }

  @Test
  public void theSameLevelAlwaysGetsTheSameScenery() {
    layout(R.xml.level_2);
    List<String> first = scenery(sprites());
    SpriteWorld world = new SpriteWorld();
    new LevelLayout(JobsTest.app(), world, _dd, new Sprite(JobsTest.app(), R.drawable.rabbit, 1), null, R.xml.level_2, 2);
    assertEquals(first, scenery(JobsTest.<List<Sprite>>field(world, "_all_sprites")));
    assertTrue(first.size() > 20);
  }

  @Test
  public void aRandomLevelAlwaysPlacesOneRabbitAndOneVictory() {
    for (int i = 0; i < 10; i++) {
      SpriteWorld world = new SpriteWorld();
      Sprite rabbit = new Sprite(JobsTest.app(), R.drawable.rabbit, 1);
      new LevelLayoutRandom(JobsTest.app(), world, _dd, rabbit, null);
      int victories = 0;
      for (Sprite sprite : JobsTest.<List<Sprite>>field(world, "_all_sprites")) {
        victories += sprite._type == Sprite.TYPE_VICTORY ? 1 : 0;
      }
      assertEquals(1, victories);
      assertEquals(200, rabbit._x, 0);
      assertTrue(JobsTest.<Float>field(world, "_world_size") > 30000);
    }
  }

  @Test
  public void aResourceThatIsNotALevelIsRejected() {
    for (int resource_id : new int[] {R.xml.cinematic_1, R.layout.splash}) {
      try {
        layout(resource_id);
        fail();
      } catch (RuntimeException expected) {
        assertTrue(expected.getMessage(), expected.getMessage().startsWith(
            resource_id == R.layout.splash ? "illegal attribute: " : "unknown tag: cinematic"));
      }
    }
  }
}
