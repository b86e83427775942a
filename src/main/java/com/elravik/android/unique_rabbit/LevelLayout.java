/*
 * Builds the sprite layout of one game level. It reads an XML level resource tag by tag and places
 * each described sprite along the player track. It fills the gaps on the other tracks with scenery
 * chosen by a Random seeded from the resource id, so a given level always gets the same scenery.
 * Each track keeps its own cursor in _next_x: placing a sprite on a track puts it at the cursor
 * and advances the cursor by the sprite's width, and the other tracks are brought up to the player
 * track scaled by parallax. The constructor runs everything in a fixed order: animation and filler
 * templates, the left wall, the XML, a final fill, the world size, and then the right wall.
 */
package com.elravik.android.unique_rabbit;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParserException;

public class LevelLayout
{
  /**
   * When true, each start tag, each end tag and the start and end of the XML load are written to
   * the log.
   */
  private static final boolean LOG_XML_PROGRESS = false;

  /**
   * Seeded in the constructor with the level's resource id, so every filler pick and shuffle
   * repeats identically for that level.
   */
  private final Random _random = new Random();

  private final Context _context;
  private final SpriteWorld _sprite_world;
  private final TwoDee _dd;
  private final Sprite _rabbit;
  private final Runnable _victory_callback;
  private final int _level;
  /**
   * Keyed by the resource id exactly as passed to getSprite, so an id and its negation are
   * separate entries. Lives only while the constructor runs.
   */
  private final Map<Integer, Sprite> _sprite_cache = new TreeMap<Integer, Sprite>();

  /**
   * Per-track placement cursor: the x at which the next sprite on that track goes. It only moves
   * forward, except through rewindX.
   */
  private final float[] _next_x = new float[SpriteWorld.NUM_TRACKS];

  /**
   * These five fields are set by loadAnimations and loadFiller before the XML is read; the three
   * filler arrays are the pools that fill() draws scenery from.
   */
  private Sprite[][] _flight_anim_frames = null;
  private int[] _flight_anim_speeds = null;
  private Sprite[] _bg_filler_large = null;
  private Sprite[] _bg_filler_medium = null;
  private Sprite[] _fg_filler = null;

  /**
   * All loading happens here; any malformed level surfaces as a RuntimeException thrown from this
   * constructor.
   */
  public LevelLayout(Context context, SpriteWorld sprite_world, TwoDee dd, Sprite rabbit, Runnable victory_callback, int resource_id, int level)
  {
    long start_time = SystemClock.uptimeMillis();

    _context = context;
    _sprite_world = sprite_world;
    _dd = dd;
    _rabbit = rabbit;
    _victory_callback = victory_callback;
    _level = level;

    // predictably generate every part of a level that isn't hand-defined in xml
    _random.setSeed(resource_id);

    // Must run before the XML load, because birds use the flight frames and fills use the filler
    // pools; loading them also seeds the sprite cache.
    loadAnimations();
    loadFiller();

    // reset the positions of every track
    for (int track = 0; track < SpriteWorld.NUM_TRACKS; track ++)
      _next_x[track] = 0.0f;

    // start each level with a wall
    SpriteWall left_wall = new SpriteWall(true);
    _dd.addSurfaceChangedCallback(left_wall);
    sprite_world.addSprite(left_wall, SpriteWorld.TRACK_TRENCH);

    // populate the level from the xml
    load(context, resource_id);

    // fill the other tracks up to the player track, then tell sprite_world the size of the level
    fillToPlayerTrack();
    // The world size is the player cursor after the final fill, so it spans everything placed on
    // the player track.
    sprite_world.setWorldSize(getX(SpriteWorld.TRACK_PLAYER));

    // wall at the right side of the level
    SpriteWall right_wall = new SpriteWall(false);
    _dd.addSurfaceChangedCallback(right_wall);
    // The background cursor has just been brought to the player track's end scaled by the
    // background parallax, so the right wall sits at the level's end in background units.
    right_wall._x = getX(SpriteWorld.TRACK_BACKGROUND);
    sprite_world.addSprite(right_wall, SpriteWorld.TRACK_TRENCH);

    // the sprite cache is only needed while loading
    _sprite_world.updateVisible();
    // After this, any getSprite call would load its drawable again instead of copying a cached
    // sprite.
    _sprite_cache.clear();

    long delta_time = SystemClock.uptimeMillis() - start_time;
    Log.i("LevelLayout", "loaded level in " + delta_time + " msecs");
  }

  //
  // load layout of the level described in xml file
  //

  private static class SkipSpan
  {
    /**
     * Player-track x, in pixels, where the span or trench began; x attributes inside it are
     * measured from here.
     */
    public final float _x;
    /**
     * Width in pixels, which is the XML width times the scale. A width of 0 makes the end tag
     * leave the player cursor wherever the content left it.
     */
    public final float _width;

    public SkipSpan(float x, float width) { _x = x; _width = width; }
  }

  protected void load(Context context, int resource_id)
  {
    LoadFromXml load_from_xml = new LoadFromXml(context, resource_id);
    load_from_xml.load();
  }

  /**
   * Walks the XML once and keeps a stack of open spans, so each x attribute is read relative to
   * the innermost open span or trench. It also requires exactly one rabbit and exactly one
   * victory.
   */
  private class LoadFromXml
  {
    private final XmlResourceParser _parser;
    private final Stack<SkipSpan> _spans = new Stack<SkipSpan>();
    /**
     * Pixels per XML unit, set by the level tag; any tag read before the level tag uses 1.
     */
    private int _xml_scale = 1;
    /**
     * Guards for the one-rabbit and one-victory rules; a boss also sets the victory flag.
     */
    private boolean _rabbit_placed = false;
    private boolean _victory_placed = false;

    public LoadFromXml(Context context, int resource_id)
    {
      _parser = context.getResources().getXml(resource_id);
      if (_parser == null)
        throw new RuntimeException("failed to create parser from resource " + resource_id + ", level " + _level);

      _spans.push(new SkipSpan(0.0f, Float.MAX_VALUE));  // outermost span covers the whole level
    }

    public boolean load()
    {
      if (LOG_XML_PROGRESS)
        Log.i("LevelLayout", "xml load started ");

      try
      {
        int event;
        do
        {
          // Pulls events until END_DOCUMENT; text and all other event types are passed over.
          event = _parser.next();

          switch (event)
          {
          case XmlResourceParser.START_TAG:
            handleStartTag();
            break;

          case XmlResourceParser.END_TAG:
            handleEndTag();
            break;

          case XmlResourceParser.END_DOCUMENT:
            handleEndDocument();
            break;
          }
        }
        while (event != XmlResourceParser.END_DOCUMENT);
      }
      catch (XmlPullParserException e)
      {
        // Parse and read errors are logged and reported as false. The RuntimeExceptions thrown by
        // the handlers are not caught here and reach the constructor after the parser is closed.
        Log.e("LevelLayout", "XmlPullParserException " + e);
        return false;
      }
      catch (IOException e)
      {
        Log.e("LevelLayout", "IOException " + e);
        return false;
      }
      finally
      {
        // Runs on every path, including handler exceptions, so the resource parser is always
        // closed.
        _parser.close();
      }

      if (LOG_XML_PROGRESS)
        Log.i("LevelLayout", "xml load finished");

      return true;
    }

    private void handleStartTag()
    {
      String tag_name = _parser.getName();

      if (LOG_XML_PROGRESS)
        Log.i("LevelLayout", "handleStartTag: " + tag_name);

      // The level tag only sets the scale and skips the attribute checks. A missing or zero scale
      // is rejected because every coordinate is multiplied by it.
      if (tag_name.equals("level"))
      {
        _xml_scale = _parser.getAttributeIntValue(null, "scale", 0);
        if (_xml_scale == 0)
          throw new RuntimeException("missing level scale, xml line " + _parser.getLineNumber() + ", level " + _level);

        return;
      }

      // Rejects any attribute outside the known set, and limits drawable, has_acorn, has_motion,
      // rotation_msecs and clockwise to the tags that read them. A misspelt attribute therefore
      // fails with its line number instead of being ignored.
      for (int i = 0; i < _parser.getAttributeCount(); i ++)
      {
        String name = _parser.getAttributeName(i);

        if (name.equals("x"))
        {
          // ok
        }
        else if (name.equals("y"))
        {
          // ok
        }
        else if (name.equals("width"))
        {
          // ok
        }
        else if (name.equals("drawable"))
        {
          // drawable is read only by obstacle, enemy, spinny and victory.
          if (tag_name.equals("obstacle"))
            ;  // ok
          else if (tag_name.equals("enemy"))
            ;  // ok
          else if (tag_name.equals("spinny"))
            ;  // ok
          else if (tag_name.equals("victory"))
            ;  // ok
          else
            throw new RuntimeException("illegal attribute: " + name + " at xml line " + _parser.getLineNumber() + ", level " + _level);
        }
        else if (name.equals("has_acorn"))
        {
          if (tag_name.equals("bird"))
            ;  // ok
          else
            throw new RuntimeException("illegal attribute: " + name + " at xml line " + _parser.getLineNumber() + ", level " + _level);
        }
        else if (name.equals("has_motion"))
        {
          if (tag_name.equals("bird"))
            ;  // ok
          else
            throw new RuntimeException("illegal attribute: " + name + " at xml line " + _parser.getLineNumber() + ", level " + _level);
        }
        else if (name.equals("respawn"))
        {
          // ok
        }
        else if (name.equals("respawn_msecs"))
        {
          // ok
        }
        else if (name.equals("x_delta"))
        {
          // ok
        }
        else if (name.equals("patrol"))
        {
          // ok
        }
        else if (name.equals("patrol_left"))
        {
          // ok
        }
        else if (name.equals("patrol_right"))
        {
          // ok
        }
        else if (name.equals("boss"))
        {
          // ok
        }
        else if (name.equals("rotation_msecs"))
        {
          if (tag_name.equals("spinny"))
            ;  // ok
          else
            throw new RuntimeException("illegal attribute: " + name + " at xml line " + _parser.getLineNumber() + ", level " + _level);
        }
        else if (name.equals("clockwise"))
        {
          if (tag_name.equals("spinny"))
            ;  // ok
          else
            throw new RuntimeException("illegal attribute: " + name + " at xml line " + _parser.getLineNumber() + ", level " + _level);
        }
        else
        {
          throw new RuntimeException("illegal attribute: " + name + " at xml line " + _parser.getLineNumber() + ", level " + _level);
        }
      }

      // x is relative to the innermost open span. For example, with scale 10, a span starting at
      // 300 and x="5" move the player cursor to 350. Moving backward throws, so tags inside a span
      // must appear in increasing x order.
      if (_parser.getAttributeValue(null, "x") != null)
      {
        int x = _parser.getAttributeIntValue(null, "x", 0);
        float pixel_x = _xml_scale * x;
        SkipSpan span = _spans.peek();
        float next_x = span._x + pixel_x;
        if (! setX(next_x, SpriteWorld.TRACK_PLAYER))
          throw new RuntimeException("setX less than world x at xml line " + _parser.getLineNumber() + ", level " + _level);
      }

      // Stays 0 when no y is given, which below means the sprite keeps its own y.
      float y = 0.0f;
      if (_parser.getAttributeValue(null, "y") != null)
      {
        int attr_y = _parser.getAttributeIntValue(null, "y", 0);
        float pixel_y = _xml_scale * attr_y;
        y = pixel_y;
      }

      // A span takes no space itself. It only opens a new origin for x, and its end tag moves the
      // player cursor to its start plus its width.
      if (tag_name.equals("span"))
      {
        int width = _parser.getAttributeIntValue(null, "width", 0);
        int pixel_width = width * _xml_scale;

        _spans.push(new SkipSpan(getX(SpriteWorld.TRACK_PLAYER), pixel_width));

        return;
      }

      Sprite sprite = null;

		  // Save and restore names come from the tag's line number, so a sprite's name changes
		  // when its tag moves to another line, and two tags on one line would share a name.
		  int unique_line_number = _parser.getLineNumber();
		  String unique_name = "xml." + unique_line_number;

      if (tag_name.equals("trench"))
      {
        // Every track is filled with scenery up to the trench's start. The trench's span then
        // makes the closing tag jump the player track by the trench width.
        fillToPlayerTrack();  // fill all tracks up to the start of the trench
        int width = _parser.getAttributeIntValue(null, "width", 0);
        int pixel_width = width * _xml_scale;

        sprite = addTrench(pixel_width);

        _spans.push(new SkipSpan(getX(SpriteWorld.TRACK_PLAYER), pixel_width));
      }

      if (tag_name.equals("victory"))
      {
        if (_victory_placed)
          throw new RuntimeException("extra victory placed at xml line " + _parser.getLineNumber() + ", level " + _level);

        _victory_placed = true;

        // With no drawable attribute this defaults to the apple drawable; a resulting id of 0 is
        // rejected.
        int res_id = _parser.getAttributeResourceValue(null, "drawable", R.drawable.apple);
        if (res_id == 0)
          throw new RuntimeException("bad resource id, level " + _level);

        sprite = addVictory(res_id);
      }

      if (tag_name.equals("obstacle"))
      {
        int res_id = _parser.getAttributeResourceValue(null, "drawable", 0);
        if (res_id == 0)
          throw new RuntimeException("bad resource id, level " + _level);

        // Obstacles and enemies take the next x on the player track and push the cursor past their
        // width.
        sprite = getSprite(res_id, Sprite.TYPE_OBSTACLE, SpriteWorld.TRACK_PLAYER, null);
      }

      if (tag_name.equals("enemy"))
      {
        int res_id = _parser.getAttributeResourceValue(null, "drawable", 0);
        if (res_id == 0)
          throw new RuntimeException("bad resource id, level " + _level);

        sprite = getSprite(res_id, Sprite.TYPE_ENEMY, SpriteWorld.TRACK_PLAYER, null);
      }

      if (tag_name.equals("rock"))
        sprite = addRock();

      if (tag_name.equals("pebble"))
        sprite = addPebble();

      if (tag_name.equals("rabbit"))
      {
        if (_rabbit_placed)
          throw new RuntimeException("extra rabbit placed at xml line " + _parser.getLineNumber() + ", level " + _level);

        _rabbit_placed = true;

        // The rabbit sprite is passed into the constructor, not created; only its x is set and the
        // cursor advanced.
        sprite = addRabbit();
      }

      if (tag_name.equals("frog"))
        sprite = addFrog(unique_name);

      if (tag_name.equals("bird"))
      {
        boolean has_acorn = _parser.getAttributeBooleanValue(null, "has_acorn", false);
        // Birds move unless has_motion="false" is given, and carry no acorn unless
        // has_acorn="true" is given.
        boolean has_motion = _parser.getAttributeBooleanValue(null, "has_motion", true);

        sprite = addBird(unique_name, has_motion, has_acorn, y);
      }

      if (tag_name.equals("dark_hare"))
        sprite = addDarkHare(unique_name);

      if (tag_name.equals("spinny"))
      {
        int center_resource_id = _parser.getAttributeResourceValue(null, "drawable", 0);
        // A spinny without a drawable gets 0 here, which addSpinny turns into an empty center
        // sprite.
        int rotation_msecs = _parser.getAttributeIntValue(null, "rotation_msecs", 4000);
        boolean clockwise = _parser.getAttributeBooleanValue(null, "clockwise", false);

        sprite = addSpinny(unique_name, center_resource_id, rotation_msecs, clockwise);
      }

      if (tag_name.equals("eye"))
      {
        sprite = addEye(unique_name);
      }

      // Every tag except level and span must have produced a sprite by this point.
      if (sprite == null)
        throw new RuntimeException("unknown tag: " + tag_name + " at xml line " + _parser.getLineNumber() + ", level " + _level);

      // A y of 0 cannot be set explicitly, because 0 here means the attribute was absent.
      if (y != 0.0f)
        sprite._y = y;  // don't set y unless it was specified

      // The respawn point copies the sprite's current x and y, so this must come after y is
      // applied above. x_delta is scaled like x, and respawn_msecs defaults to 2000.
      if (_parser.getAttributeBooleanValue(null, "respawn", false))
      {
        if (sprite._sprite_motion == null)
          sprite._sprite_motion = new SpriteMotion(0.0f, null);

        int respawn_msecs = _parser.getAttributeIntValue(null, "respawn_msecs", 2000);
        int x_delta_attr = _parser.getAttributeIntValue(null, "x_delta", 0);
        float x_delta = _xml_scale * x_delta_attr;

        addRespawnPoint(sprite, x_delta, respawn_msecs, unique_name + ".respawn");
      }

      if (_parser.getAttributeBooleanValue(null, "patrol", false))
      {
        if (sprite._sprite_motion == null)
          sprite._sprite_motion = new SpriteMotion(0.0f, null);

        // Two marker sprites hold the patrol bounds, loaded from the sprite's id and its negation.
        // On TRACK_NONE they take no x and move no cursor.
        Sprite left = getSprite(sprite._resource_id, Sprite.TYPE_NONE, SpriteWorld.TRACK_NONE, null);
        Sprite right = getSprite(-sprite._resource_id, Sprite.TYPE_NONE, SpriteWorld.TRACK_NONE, null);

        // -1 marks an absent bound and is left unscaled, so an explicit patrol_left or
        // patrol_right of -1 reads the same as absent. For example, patrol_left="3" at scale 10
        // gives 30.
        final int UNSPECIFIED = -1;
        int left_delta = _parser.getAttributeIntValue(null, "patrol_left", UNSPECIFIED);
        int right_delta = _parser.getAttributeIntValue(null, "patrol_right", UNSPECIFIED);

        if (left_delta != UNSPECIFIED)
          left_delta *= _xml_scale;
        if (right_delta != UNSPECIFIED)
          right_delta *= _xml_scale;

        sprite._sprite_patrol = new SpritePatrol(sprite, left, right, left_delta, right_delta);
      }

      // A boss counts as the level's victory, so it can't be combined with a victory tag. It runs
      // after respawn, so its SpriteSquishBoss replaces the squish that the respawn point
      // installed.
      if (_parser.getAttributeBooleanValue(null, "boss", false))
      {
        if (_victory_placed)
          throw new RuntimeException("extra victory placed at xml line " + _parser.getLineNumber() + ", level " + _level);

        _victory_placed = true;

        // The boss health display is registered for both surface changes and drawing.
        Health boss_health = new Health(_context, true);
        _dd.addSurfaceChangedCallback(boss_health);
        _dd.addSurfaceDrawCallback(boss_health);
        sprite._sprite_squish = new SpriteSquishBoss(_victory_callback, true, boss_health);
      }
    }

    private void handleEndTag()
    {
      String tag_name = _parser.getName();

      if (LOG_XML_PROGRESS)
        Log.i("LevelLayout", "handleEndTag: " + tag_name);

      // Only span and trench tags push onto the stack, so only their end tags pop it; the
      // outermost span pushed in the constructor is never popped.
      if (tag_name.equals("span") || tag_name.equals("trench"))
      {
        SkipSpan span = _spans.pop();
        // For example, a span starting at 300 with width 200 moves the cursor to 500 here. If the
        // content already reached 520, this throws.
        if (span._width != 0) {
            if (!setX(span._x + span._width, SpriteWorld.TRACK_PLAYER)) {
                Log.i("LevelLayout", "world x=" + getX(SpriteWorld.TRACK_PLAYER));
                Log.i("LevelLayout", "span x=" + span._x + ", width=" + span._width + ", right=" + (span._x + span._width));
                throw new RuntimeException("setX less than world x at xml line " + _parser.getLineNumber() + ", level " + _level);
            }
        }
      }

      // After a trench, the other tracks jump to the player track without any filler scenery, so
      // nothing is drawn across the trench gap.
      if (tag_name.equals("trench"))
        skipToPlayerTrack();
    }

    private void handleEndDocument()
    {
      if (LOG_XML_PROGRESS)
        Log.i("LevelLayout", "handleEndDocument");

      // Runs once at END_DOCUMENT, so a missing rabbit or victory is reported only after the whole
      // file has been read.
      if (! _rabbit_placed)
        throw new RuntimeException("rabbit not placed, level " + _level);

      if (! _victory_placed)
        throw new RuntimeException("victory not placed, level " + _level);
    }
  }

  //
  // create sprites
  //

  private Sprite[] loadSpriteArray(int[] resource_ids, int type)
  {
    // TRACK_NONE loads and caches each sprite without taking space on a track; these sprites serve
    // as templates for later copies.
    Sprite[] sprites = new Sprite[resource_ids.length];
    for (int i = 0; i < resource_ids.length; i ++)
      sprites[i] = getSprite(resource_ids[i], type, SpriteWorld.TRACK_NONE, null);

    return sprites;
  }

  /**
   * The frames use negated ids, the same key that addBird requests, so each bird is copied from a
   * cached frame. There is one frame set with one speed.
   */
  private void loadAnimations()
  {
    // bird flight frames

    int[] temp_flight_anim_resource_ids = {
        -R.drawable.deadbird_fly_00,
        -R.drawable.deadbird_fly_01,
    };
    _flight_anim_frames = new Sprite[][] {
        loadSpriteArray(temp_flight_anim_resource_ids, Sprite.TYPE_ENEMY),
    };

    _flight_anim_speeds = new int[] {
        SpriteAnimation.ANIMATE_SLOW,
    };

  }

  /**
   * Some drawables appear in more than one pool. The cache loads each of them only once, and all
   * pools share that one template.
   */
  private void loadFiller()
  {
    // scenery used to fill gaps between xml-placed content

    // large background sprites
    int[] temp_bg_large_resource_ids = {
        R.drawable.grass_wide01,
        R.drawable.grass_wide02,
        R.drawable.fg_fence,
        R.drawable.fg_flowergrass,
        R.drawable.shrubbery,
        R.drawable.tree01,
        R.drawable.tree02,
        R.drawable.tree02b,
        R.drawable.tree14,
        R.drawable.tree11,
        R.drawable.dt_city,
        R.drawable.bg_mountain,
    };
    _bg_filler_large = loadSpriteArray(temp_bg_large_resource_ids, Sprite.TYPE_OBSTACLE);

    // medium background sprites, for the remaining smaller gaps
    int[] temp_bg_medium_resource_ids = {
        R.drawable.tree02,
        R.drawable.tree02b,
        R.drawable.tree05,
        R.drawable.grass_narrow01,
        R.drawable.grass_narrow02,
        R.drawable.flowers01,
    };
    _bg_filler_medium = loadSpriteArray(temp_bg_medium_resource_ids, Sprite.TYPE_OBSTACLE);

    // foreground sprites
    int[] temp_fg_resource_ids = {
        R.drawable.grass_wide01,
        R.drawable.grass_wide02,
        R.drawable.fg_fence,
        R.drawable.fg_flowergrass,
        R.drawable.shrubbery,
        R.drawable.tree02,
        R.drawable.tree02b,
        R.drawable.tree14,
        R.drawable.tree11,
        R.drawable.flowers01,
    };
    _fg_filler = loadSpriteArray(temp_fg_resource_ids, Sprite.TYPE_OBSTACLE);
  }

  /**
   * The first request for an id loads the drawable and caches that sprite; later requests copy it
   * with the new type. The cache is keyed by the id as given. With a track other than TRACK_NONE,
   * the sprite goes at that track's next x and the track advances by its width.
   */
  protected Sprite getSprite(int resource_id, int type, int track, String unique_name)
  {
    Sprite copy_from = _sprite_cache.get(resource_id);
    Sprite sprite;
    if (copy_from != null)
    {
      sprite = new Sprite(copy_from, type);
    }
    else
    {
      sprite = new Sprite(_context, resource_id, type);
      _sprite_cache.put(resource_id, sprite);
    }

    // The sprite is added to the world before its x is set.
    _sprite_world.addSprite(sprite, track);

    if (unique_name != null)  // when not null, these are the sprites that get saved and restored
      _sprite_world.requestSaveAndRestore(sprite, unique_name);

    // For example, cursor 500 and width 40 put the sprite at 500 and move the cursor to 540.
    if (track != SpriteWorld.TRACK_NONE)
    {
      sprite._x = _next_x[track];
      _next_x[track] += sprite._width;
    }

    return sprite;
  }

  //
  // positioning
  //

  protected float getX(int track)
  {
    return _next_x[track];
  }

  /**
   * Moves a track's cursor forward to x through skipX, so on the background track the gap also
   * gets a fill sprite. It returns false instead of moving backward, and the callers add the XML
   * line number to the error.
   */
  private boolean setX(float x, int track)
  {
    if (x < _next_x[track])
    {
      return false;  // return an error because some caller needs to know at the level of the xml line number
    }

    float delta = x - _next_x[track];
    skipX(delta, track);

    return true;
  }

  /**
   * Undoes the advance of the last getSprite on that track, so an attached sprite shares its x
   * with the next one. For example, cursor 500 and an acorn of width 20: the acorn goes at 500,
   * the cursor moves to 520, and the rewind puts it back to 500, so the bird also lands at 500.
   */
  private void rewindX(Sprite sprite, int track)
  {
    _next_x[track] -= sprite._width;
  }

  /**
   * Advances a cursor without placing scenery. Only the background track gets a plain fill sprite
   * under the skipped gap.
   */
  protected void skipX(float width, int track)
  {
    if (track == SpriteWorld.TRACK_BACKGROUND)
    {
      // cover the skipped gap on track 1 with a fill sprite, padded by 2 pixels on each side
      Sprite sprite_fill = new SpriteFill((int)width + 4, 32);
      // For example, a gap of 50 starting at 100 gets a fill sprite at x 98 with width 54.
      sprite_fill._x = getX(track) - 2;
      _sprite_world.addSprite(sprite_fill, track);
    }

    _next_x[track] += width;
  }

  //
  // sprites for victory
  //

  protected Sprite addRabbit()
  {
    _rabbit._x = getX(SpriteWorld.TRACK_PLAYER);
    skipX(_rabbit._width, SpriteWorld.TRACK_PLAYER);
    return _rabbit;
  }

  protected Sprite addVictory(int resource_id)
  {
    // A resource id of 0 falls back to the apple drawable.
    return getSprite((resource_id == 0) ? R.drawable.apple : resource_id, Sprite.TYPE_VICTORY, SpriteWorld.TRACK_PLAYER, null);
  }

  //
  // enemies
  //

  protected Sprite addBird(String unique_name, boolean has_motion, boolean has_acorn, float y)
  {
    Sprite acorn = null;
    if (has_acorn)
    {
      // The acorn is placed at the cursor and then rewound, so the acorn and the bird start at the
      // same x.
      acorn = getSprite(R.drawable.acorn, Sprite.TYPE_ENEMY, SpriteWorld.TRACK_PLAYER, unique_name + ".acorn");
      rewindX(acorn, SpriteWorld.TRACK_PLAYER);

      // final so that the instance is visible inside the Runnable
      final Sprite final_acorn = acorn;
      Runnable acorn_callback = new Runnable() {
        public void run() { final_acorn.removeFromSpriteList(); }
      };
      acorn._sprite_motion = new SpriteMotion(0.0f, acorn_callback);  // acorn is removed when it lands
    }
    // The negated first flight-frame id matches the key cached by loadAnimations, so the bird is
    // copied from that frame.
    Sprite bird = getSprite(-R.drawable.deadbird_fly_00, Sprite.TYPE_ENEMY, SpriteWorld.TRACK_PLAYER, unique_name);
    bird._y = y;
    bird._sprite_motion = new SpriteMotion(bird._y, null);
    bird._sprite_animation = new SpriteAnimation(_flight_anim_frames, _flight_anim_speeds);
    bird._sprite_squish = new SpriteSquish(null, true);
    // has_motion is passed inverted to BirdAI; the acorn, possibly null, goes with it.
    bird._sprite_ai = new SpriteAI.BirdAI(bird, !has_motion, acorn, _sprite_world);

    return bird;
  }

  protected Sprite addFrog(String unique_name)
  {
    // Declared final so the repeating Runnable can read the frog's y and motion.
    final Sprite frog = getSprite(R.drawable.frog, Sprite.TYPE_ENEMY, SpriteWorld.TRACK_PLAYER, unique_name);
    frog._sprite_motion = new SpriteMotion(0.0f, null);
    frog._sprite_squish = new SpriteSquish(null, true);
    frog._sprite_ai = new SpriteAI.RepeatAI(new Runnable() {
      public void run() {
        // jump again only when on the ground
        if (frog._y == 0.0f)
          frog._sprite_motion.jump(0.4f);
      }
    }, 1000);

    return frog;
  }

  /**
   * Takes the width in player-track pixels and converts it with the parallax scale, because the
   * trench is positioned by the background cursor. It moves no cursor itself.
   */
  protected Sprite addTrench(float width)
  {
    float background_scale = SpriteTrench.parallaxScale(SpriteWorld.TRACK_PLAYER, SpriteWorld.TRACK_BACKGROUND);
    int background_width = (int)(width * background_scale);
    SpriteTrench trench = new SpriteTrench(background_width);
    _sprite_world.addSprite(trench, SpriteWorld.TRACK_TRENCH);
    trench._x = getX(SpriteWorld.TRACK_BACKGROUND);
    _dd.addSurfaceChangedCallback(trench);

    return trench;
  }

  /**
   * Adds a sprite of the same size at the target sprite's position on the player track without
   * moving any cursor. Its RespawnAI supplies the callback for the target's squish, so the AI must
   * exist before that squish is built, and the new squish replaces any earlier one.
   */
  protected Sprite addRespawnPoint(Sprite respawn_sprite, float x_delta, int respawn_msecs, String unique_name)
  {
    Sprite null_sprite = new Sprite(respawn_sprite._width, respawn_sprite._height, Sprite.TYPE_NONE);
    _sprite_world.addSprite(null_sprite, SpriteWorld.TRACK_PLAYER);
    if (unique_name != null)
      _sprite_world.requestSaveAndRestore(null_sprite, unique_name);
    null_sprite._x = respawn_sprite._x;
    null_sprite._y = respawn_sprite._y;
    null_sprite._sprite_ai = new SpriteAI.RespawnAI(respawn_sprite, x_delta, respawn_msecs, _sprite_world);

    Runnable respawn_callback = ((SpriteAI.RespawnAI)null_sprite._sprite_ai).makeEligibleForRespawn();
    respawn_sprite._sprite_squish = new SpriteSquish(respawn_callback, true);

    return null_sprite;
  }

  protected Sprite addDarkHare(String unique_name)
  {
    // The bullet is rewound so it starts at the hare's x, and it is named after the hare for save
    // and restore.
    final Sprite bullet = getSprite(R.drawable.acorn, Sprite.TYPE_ENEMY, SpriteWorld.TRACK_PLAYER, unique_name + ".bullet");
    rewindX(bullet, SpriteWorld.TRACK_PLAYER);
    bullet._sprite_squish = new SpriteSquish(null, true);

    Sprite hare = getSprite(-R.drawable.bunny_spot, Sprite.TYPE_ENEMY, SpriteWorld.TRACK_PLAYER, unique_name);
    hare._sprite_squish = new SpriteSquish(null, true);
    // ThrowAI must be created before the bullet's motion, because the bullet's landing callback
    // comes from it.
    hare._sprite_ai = new SpriteAI.ThrowAI(hare, bullet, 5000, 1000, _sprite_world);

    bullet._sprite_motion = new SpriteMotion(0.0f, ((SpriteAI.ThrowAI)hare._sprite_ai).bulletLandCallback());

    return hare;
  }

  /**
   * With a drawable, the center is an obstacle that takes its width on the player track. Without
   * one, an empty sprite is added at the cursor instead.
   */
  protected Sprite addSpinny(String unique_name, int resource_id, int rotation_msecs, boolean clockwise)
  {
    Sprite spinny;
    if (resource_id != 0)
      spinny = getSprite(resource_id, Sprite.TYPE_OBSTACLE, SpriteWorld.TRACK_PLAYER, null);
    else
    {
      spinny = new Sprite(0, 0, Sprite.TYPE_NONE);
      _sprite_world.addSprite(spinny, SpriteWorld.TRACK_PLAYER);
      spinny._x = getX(SpriteWorld.TRACK_PLAYER);
      skipX(spinny._width, SpriteWorld.TRACK_PLAYER);
    }
    if (unique_name != null)
      _sprite_world.requestSaveAndRestore(spinny, unique_name);

    // Five eye sprites are placed at the same x and each is rewound, so together they take no
    // track space; they are saved as unique_name.0 to unique_name.4.
    Sprite[] eyes = new Sprite[5];
    for (int i = 0; i < 5; i ++)
    {
      eyes[i] = getSprite(R.drawable.frogeye, Sprite.TYPE_ENEMY, SpriteWorld.TRACK_PLAYER, unique_name + "." + i);
      rewindX(eyes[i], SpriteWorld.TRACK_PLAYER);
    }

    spinny._sprite_ai = new SpriteAI.SpinnyAI(eyes, 200.0f, rotation_msecs, clockwise);

    return spinny;
  }

  protected Sprite addEye(String unique_name)
  {
    // A standalone eye is an enemy that can be squished, unlike the eyes of a spinny.
    Sprite eye = getSprite(R.drawable.frogeye, Sprite.TYPE_ENEMY, SpriteWorld.TRACK_PLAYER, unique_name);
    eye._sprite_squish = new SpriteSquish(null, true);
    return eye;
  }

  //
  // incidental sprites
  //

  protected Sprite addRock()
  {
    // Rocks and pebbles are plain obstacles with no save and restore name.
    return getSprite(R.drawable.stone, Sprite.TYPE_OBSTACLE, SpriteWorld.TRACK_PLAYER, null);
  }

  protected Sprite addPebble()
  {
    return getSprite(R.drawable.stone_small, Sprite.TYPE_OBSTACLE, SpriteWorld.TRACK_PLAYER, null);
  }

  //
  // bring the other tracks up to the player track
  //

  protected void skipToPlayerTrack()
  {
    // Sets every track to the player x times that track's parallax scale. The gap stays empty
    // except for the fill sprite that skipX adds on the background track.
    float player_track_x = getX(SpriteWorld.TRACK_PLAYER);

    for (int track = 0; track < SpriteWorld.NUM_TRACKS; track ++)
    {
      float parallax_scale = SpriteTrench.parallaxScale(SpriteWorld.TRACK_PLAYER, track);
      float track_x = player_track_x * parallax_scale;
      float missing_x = track_x - getX(track);
      skipX(missing_x, track);
    }
  }

  protected void fillToPlayerTrack()
  {
    // advance every track to the player track's x scaled by parallax,
    // filling the gap with random scenery

    float player_track_x = _next_x[SpriteWorld.TRACK_PLAYER];

    for (int track = 0; track < SpriteWorld.NUM_TRACKS; track ++)
    {
      // For example, a track whose parallax scale relative to the player track is s ends up at
      // player_x * s.
      float parallax_scale = SpriteTrench.parallaxScale(SpriteWorld.TRACK_PLAYER, track);
      float track_x = player_track_x * parallax_scale;
      float missing_x = track_x - getX(track);
      // A track already past its target is logged and left where it is rather than moved backward.
      if (missing_x < 0.0f)
        Log.w("LevelLayout", "fillTo already overrun for track " + track);
      else
        fill(missing_x, track);
    }
  }

  /**
   * Advances a track by exactly width. The background aims to cover the whole width with large and
   * then medium scenery. The foreground aims to cover a fifth and keeps the rest as spacing. For
   * example, width 100 gives a target of 20 and a fill_width of 80; picks of total width 15 leave
   * 5, so space = 85 / 2 = 42.5, and 42.5 + 15 + 42.5 = 100. Other tracks pick nothing and skip
   * the full width once.
   */
  private void fill(float width, int track)
  {
    ArrayList<Sprite> chosen = new ArrayList<Sprite>();
    float target_x = width; if (track != SpriteWorld.TRACK_BACKGROUND) target_x /= 5;
    float fill_width = width - target_x;

    switch (track)
    {
      case SpriteWorld.TRACK_BACKGROUND:
        target_x = fillWith(target_x, chosen, _bg_filler_large);
        target_x = fillWith(target_x, chosen, _bg_filler_medium);
        break;

      case SpriteWorld.TRACK_FOREGROUND:
        target_x = fillWith(target_x, chosen, _fg_filler);
        break;

      default:
        break;
    }

    // spread the remaining width evenly between the chosen sprites
    float space_width = (fill_width + target_x) / (chosen.size() + 1);

    // Mixes the large and medium picks along the track; the seeded Random keeps this order the
    // same on every load.
    Collections.shuffle(chosen, _random);
    skipX(space_width, track);
    for (Sprite sprite : chosen)
    {
      // Each pick is a template, so getSprite places a fresh copy with the template's id and type
      // at the track cursor.
      getSprite(sprite._resource_id, sprite._type, track, null);
      skipX(space_width, track);
    }
  }

  /**
   * Keeps picking random entries and subtracts the width of each pick that fits, until three picks
   * have been too wide; the same entry may be chosen more than once. Returns the width still
   * uncovered.
   */
  private float fillWith(float target_x, ArrayList<Sprite> chosen, Sprite[] choose_from)
  {
    // pick random sprites that fit in the remaining width, giving up after 3 misses
    for (int attempts = 3; attempts > 0; )
    {
      int choice = _random.nextInt(choose_from.length);
      Sprite sprite = choose_from[choice];
      if (sprite._width > target_x)
        attempts --;
      else
      {
        chosen.add(sprite);
        target_x -= sprite._width;
      }
    }

    return target_x;
  }
}
