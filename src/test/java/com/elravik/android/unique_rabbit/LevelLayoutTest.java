/*
 * Builds levels with LevelLayout and LevelLayoutRandom into SpriteWorld objects and checks the
 * sprites they place, read from the world's private _all_sprites and _world_size. Real level
 * resources test placement and repeatability. levelText feeds hand-written level text through a
 * Context whose Resources parse that text, so malformed levels can be checked for their error
 * messages. The _world and _rabbit fields are filled by layout() and read by find, and JUnit gives
 * each test a new instance of the class.
 */
package com.elravik.android.unique_rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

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

  /**
   * Skips orphan sprites and returns the first match in list order; if nothing matches, it fails
   * with the resource id.
   */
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
    // Placements in level_3: rabbit at 40, small stone at 1200, stone at 2000, an 80 wide trench
    // at 1300, and an apple at 3800 in a world 3840 long.
    layout(R.xml.level_3);
    assertEquals(40, _rabbit._x, 0);
    assertEquals(1200, find(R.drawable.stone_small)._x, 0);
    assertEquals(2000, find(R.drawable.stone)._x, 0);
    SpriteTrench trench = null;
    // SpriteWall is excluded because it is a SpriteTrench too, and the last plain trench in the
    // list is the one checked.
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

  /**
   * One resource@x string per sprite puts both order and position into the comparison.
   */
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
    // The second build uses a new world and rabbit and passes 2 instead of 1 as the last argument,
    // yet yields the same list of more than 20 sprites.
    new LevelLayout(JobsTest.app(), world, _dd, new Sprite(JobsTest.app(), R.drawable.rabbit, 1), null, R.xml.level_2, 2);
    assertEquals(first, scenery(JobsTest.<List<Sprite>>field(world, "_all_sprites")));
    assertTrue(first.size() > 20);
  }

  @Test
  public void aRandomLevelAlwaysPlacesOneRabbitAndOneVictory() {
    // Ten random layouts, each in a new world, must each place exactly one victory, start the
    // rabbit at x 200 and make the world longer than 30000.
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

  /** The app's context, but getXml(id) parses the given text. */
  private static Context levelText(final String xml) {
    // getXml ignores the id and parses the given text anew on each call, so any level id passed to
    // LevelLayout reads this text.
    final Resources app = JobsTest.app().getResources();
    final Resources resources = new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
      @Override public XmlResourceParser getXml(int id) {
        try {
          final XmlPullParser parser = Xml.newPullParser();
          parser.setInput(new StringReader(xml));
          final AttributeSet attributes = Xml.asAttributeSet(parser);
          // The proxy sends each XmlResourceParser call to the pull parser when XmlPullParser
          // declares a method with that name and those parameter types, otherwise to the attribute
          // view of the same parser; close has no counterpart and returns null.
          return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
              new Class<?>[] {XmlResourceParser.class}, new InvocationHandler() {
                @Override public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                  try {
                    return XmlPullParser.class.getMethod(method.getName(), method.getParameterTypes()).invoke(parser, args);
                  } catch (NoSuchMethodException e) {
                    return method.getName().equals("close") ? null : method.invoke(attributes, args);
                  }
                }
              });
        } catch (XmlPullParserException e) {
          throw new RuntimeException(e);
        }
      }
    };
    // Only getResources is overridden, so everything else comes from the app context.
    return new ContextWrapper(JobsTest.app()) {
      @Override public Resources getResources() {
        return resources;
      }
    };
  }

  @Test
  public void levelTextsBreakingTheFormatAreRejectedWithTheirReason() {
    // Each case pairs a level text with the start of the message its rejection must carry; a text
    // that builds without throwing fails the test.
    String[][] cases = {
        {"<level><rabbit x='1'/><victory x='50'/></level>", "missing level scale"},
        {"<level scale='4'><rabbit x='1' has_acorn='true'/><victory x='50'/></level>", "illegal attribute: has_acorn"},
        {"<level scale='4'><rabbit x='10'/><rock x='5'/><victory x='50'/></level>", "setX less than world x"},
        {"<level scale='4'><rabbit x='1'/><span width='10'><rock x='0'/></span><victory x='50'/></level>", "setX less than world x"},
        {"<level scale='4'><rabbit x='1'/><rabbit x='40'/><victory x='50'/></level>", "extra rabbit"},
        {"<level scale='4'><rabbit x='1'/><victory x='40'/><frog x='60' boss='true'/></level>", "extra victory"},
        {"<level scale='4'><victory x='50'/></level>", "rabbit not placed"},
        {"<level scale='4'><rabbit x='1'/></level>", "victory not placed"},
        {"<level scale='4'><rabbit x='1'/><carrot x='40'/><victory x='50'/></level>", "unknown tag: carrot"},
    };
    for (String[] level : cases) {
      try {
        new LevelLayout(levelText(level[0]), new SpriteWorld(), _dd, new Sprite(JobsTest.app(), R.drawable.rabbit, 1), null, 1, 1);
        fail(level[0]);
      } catch (RuntimeException expected) {
        // A RuntimeException with any other message fails here and shows that message.
        assertTrue(expected.getMessage(), expected.getMessage().startsWith(level[1]));
      }
    }
    // A boss frog without a victory tag is accepted, which matches the extra victory case above,
    // and its x of 60 is scaled by 4 to 240.
    new LevelLayout(levelText("<level scale='4'><rabbit x='1'/><span width='30'><rock x='0'/></span><frog x='60' boss='true'/></level>"),
        _world, _dd, _rabbit, null, 1, 1);
    assertEquals(240, find(R.drawable.frog)._x, 0);
  }
}
