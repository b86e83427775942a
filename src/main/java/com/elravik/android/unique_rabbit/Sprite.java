/*
 * Represents one drawable game object. It has a fixed size, taken from an image resource or given
 * directly, a type tag checked against the six TYPE constants, a position, and optional motion,
 * animation, squish, AI and patrol components. reset() and the save/restore methods forward to
 * each component that is present. bind() turns the resource into a texture id, which draw()
 * renders at the position plus the caller's offset. Each sprite also carries its own links into at
 * most one intrusive SpriteList, which hands out a single shared iterator that must finish or be
 * released before the next walk begins.
 */
package com.elravik.android.unique_rabbit;

import android.content.Context;
import android.os.Bundle;

import java.util.Iterator;

public class Sprite
{
  /**
   * These are the only accepted type tags: validateType throws a RuntimeException for any other
   * value, so every constructor rejects an unlisted type.
   */
  public static final int TYPE_NONE = 0;
  public static final int TYPE_PLAYER = 1;
  public static final int TYPE_OBSTACLE = 2;
  public static final int TYPE_TRENCH = 4;
  public static final int TYPE_ENEMY = 8;
  public static final int TYPE_VICTORY = 16;

  public final int _width, _height;

  public final int _type;
  /**
   * Set by bind(), or copied from an animation frame by setTexture(); draw() hands it to
   * drawImage.
   */
  private int _texture_id = 0;

  /**
   * Position added to the caller's offsets in draw(); SpriteMotion and the AI classes write it
   * directly.
   */
  public float _x = 0, _y = 0;

  /**
   * Each null component is skipped by reset(), save and restore, so a sprite restored from a
   * Bundle needs the same components attached as when it was saved, or the keys will not line up.
   */
  public SpriteMotion _sprite_motion = null;
  public SpriteAnimation _sprite_animation = null;
  public SpriteSquish _sprite_squish = null;
  public SpriteAI _sprite_ai = null;
  public SpritePatrol _sprite_patrol = null;

  // Linked-list pointers: each sprite maintains its own position within its list.
  private SpriteList _list_owner = null;
  /**
   * A null owner means the sprite is in no list; SpriteList sets and clears all three fields
   * together.
   */
  private Sprite _list_next = null, _list_prev = null;

  // -----------------------------------------------------------------------------

  public final int _resource_id; // If <0, the absolute value is the resource and bindImage gets a flag.

  /**
   * With _resource_id 0, the base bind() and draw() skip this sprite entirely, so the subclass
   * must override them to show anything.
   */
  public Sprite(int w, int h, int type)
  {
    _resource_id = 0;
    
    // ------------------------------------------------------------------
    // This imageless constructor is used by SpriteFill.

    _width = w;
    _height = h;

    _type = type;
    validateType(_type);
  }

  public Sprite(Context context, int resource_id, int type)
  {
    // A negative id carries a flag for bindImage, so the size is read from the absolute value; -42
    // and 42 measure the same image.
    int r = (resource_id >= 0) ? resource_id : -resource_id;
    TwoDee.ImageSize sz = new TwoDee.ImageSize(context, r);
    
    _resource_id = resource_id;
    _width = sz._width;
    _height = sz._height;

    _type = type;
    validateType(_type);
  }

  /**
   * The texture id is not copied here; the alias gets one later from bind() on the same resource
   * id, or from setTexture().
   */
  public Sprite(Sprite copy_from, int type)
  {
    // --------------------------------------------------------------------
    // This "alias constructor" can be used to create Sprites that share the
    // image and size of other Sprites, but with a new type.
    
    _resource_id = copy_from._resource_id;
    _width = copy_from._width;
    _height = copy_from._height;

    _type = type;
    validateType(_type);
  }

  // ------------------------------------------------------------------------------

  public void onSaveInstanceState(String key, Bundle savedInstanceState)
  {
    // Every key starts with the caller's key, so several sprites can share one Bundle; each
    // component appends its own suffix.
    savedInstanceState.putFloat(key+".x", _x);
    savedInstanceState.putFloat(key+".y", _y);

    if (_sprite_motion != null)
    {
      _sprite_motion.onSaveInstanceState(key+".sprite_motion", savedInstanceState);
    }
    if (_sprite_animation != null)
    {
      _sprite_animation.onSaveInstanceState(key+".sprite_animation", savedInstanceState);
    }
    if (_sprite_squish != null)
    {
      _sprite_squish.onSaveInstanceState(key+".sprite_squish", savedInstanceState);
    }
    if (_sprite_ai != null)
    {
      _sprite_ai.onSaveInstanceState(key+".sprite_ai", savedInstanceState);
    }
    if (_sprite_patrol != null)
    {
      _sprite_patrol.onSaveInstanceState(key+".sprite_patrol", savedInstanceState);
    }

    // Stored as true when the sprite is in no list at save time.
    boolean is_available = (_list_owner == null);
    savedInstanceState.putBoolean(key+".list_homeless", is_available);
  }

  public void onRestoreInstanceState(String key, Bundle savedInstanceState)
  {
    _x = savedInstanceState.getFloat(key+".x");
    _y = savedInstanceState.getFloat(key+".y");

    if (_sprite_motion != null)
    {
      _sprite_motion.onRestoreInstanceState(key+".sprite_motion", savedInstanceState);
    }
    if (_sprite_animation != null)
    {
      _sprite_animation.onRestoreInstanceState(key+".sprite_animation", savedInstanceState);
    }
    if (_sprite_squish != null)
    {
      _sprite_squish.onRestoreInstanceState(key+".sprite_squish", savedInstanceState);
    }
    if (_sprite_ai != null)
    {
      _sprite_ai.onRestoreInstanceState(key+".sprite_ai", savedInstanceState);
    }
    if (_sprite_patrol != null)
    {
      _sprite_patrol.onRestoreInstanceState(key+".sprite_patrol", savedInstanceState);
    }

    boolean is_available = savedInstanceState.getBoolean(key+".list_homeless");
    // Restoring can only detach: if the sprite was in no list when saved, it is removed from any
    // list it is in now; otherwise current membership is left untouched.
    if (is_available)
    {
      removeFromSpriteList();
    }
  }
  
  // ------------------------------------------------------------------------------

  private static void validateType(int type)
  {
    switch (type)
    {
      case TYPE_NONE:
      case TYPE_PLAYER:
      case TYPE_OBSTACLE:
      case TYPE_TRENCH:
      case TYPE_ENEMY:
      case TYPE_VICTORY:
        return;

      default:
        throw new RuntimeException("unknown type: " + type);
    }
  }

  // ------------------------------------------------------------------------------

  public void setTexture(Sprite copy_from)
  {
    // Only the texture id is shared; draw() still uses this sprite's own _width and _height, which
    // is why SpriteAnimation warns when frame sizes differ.
    _texture_id = copy_from._texture_id;
  }

  /**
   * Motion resets first, so a mid-jump sprite is back on its floor before an AI reset reads this
   * sprite's position, as RespawnAI and BirdAI do.
   */
  public void reset()
  {
    if (_sprite_motion != null)
    {
      _sprite_motion.reset(this);
    }
    if (_sprite_animation != null)
    {
      _sprite_animation.reset(this);
    }
    if (_sprite_squish != null)
    {
      _sprite_squish.reset(this);
    }
    if (_sprite_ai != null)
    {
      _sprite_ai.reset(this);
    }
    if (_sprite_patrol != null)
    {
      _sprite_patrol.reset(this);
    }
  }
  
  public void bind(TwoDee dd, Context context)
  {
    if (_resource_id != 0)
    {  // Sprites without a resource have nothing to bind.
      // The absolute value picks the resource and the sign becomes the flag; -7 binds resource 7
      // with the flag set to true.
      int r = _resource_id < 0 ? -_resource_id : _resource_id;
      _texture_id = dd.bindImage(context, r, _resource_id < 0, false);
    }
  }

  public void draw(TwoDee dd, float x_offset, float y_offset)
  {
    if (_resource_id != 0)
    {  // Sprites without a resource have nothing to draw.
      x_offset += _x;
      y_offset += _y;
      // Squish changes only the drawn height; the width and the stored _height stay the same.
      int h = (_sprite_squish == null) ? _height : _sprite_squish.squishedHeight(_height);  // For squish!
      dd.drawImage(_texture_id, x_offset, y_offset, _width, h);
    }
  }

  // ------------------------------------------------------------------------------

  public float prev_x()
  {
    // Without a motion component nothing steps this sprite, so its previous position is taken to
    // be its current one.
    return (_sprite_motion != null) ? _sprite_motion._prev_x : _x;
  }

  public float prev_y()
  {
    return (_sprite_motion != null) ? _sprite_motion._prev_y : _y;
  }

  // -----------------------------------------------------------------------------
  // FYI: Iterators use the _list_next data, so be careful about removing
  // Sprites from within an iteration loop!
  
  public void removeFromSpriteList()
  {
    // Does nothing for a sprite that is in no list.
    if (_list_owner != null) _list_owner.remove(this);
  }

  public boolean isOrphan()
  {
    return _list_owner == null;
  }

  // ------------------------------------------------------------------------------

  private static class SpriteListIterator implements Iterator<Sprite>
  {
    /**
     * Null means idle: the walk has reached the end or been released, which is what lets the owner
     * hand the iterator out again.
     */
    private Sprite _next = null;

    private void reset(Sprite next) { _next = next; }
    
    private Sprite peek() { return _next; }
    
    @Override
    public boolean hasNext()
    {
      return _next != null;
    }

    @Override
    public Sprite next()
    {
      Sprite sprite = _next;
      // _next already points past the returned sprite, so removing that sprite afterward does not
      // disturb the walk; removing the sprite about to be returned is handled in
      // SpriteList.remove.
      _next = _next._list_next;
      return sprite;
    }

    @Override
    public void remove()
    {
      throw new UnsupportedOperationException("remove not supported");
    }
  };
  
  /**
   * An intrusive doubly linked list: the links live in the Sprite objects, so adding allocates
   * nothing and a sprite can belong to only one list.
   */
  public static class SpriteList implements Iterable<Sprite>
  {
    private Sprite _head = null;
    private final SpriteListIterator _iterator = new SpriteListIterator();

    @Override
    public Iterator<Sprite> iterator()
    {
      // Only one walk at a time: calling iterator() again before the first walk reaches the end
      // throws, so a loop that stops early must call releaseIterator() first.
      if (_iterator.peek() != null) throw new RuntimeException("shared iterator already in use");
      _iterator.reset(_head);
      return _iterator;
    }

    public void releaseIterator()
    {
      _iterator.reset(null);
    }

    /**
     * Prepends, so the most recently added sprite is visited first.
     */
    public void add(Sprite s)
    {
      // A Sprite may only belong to one list at a time.
      if (s._list_owner != null) throw new RuntimeException("Sprite already in a list!");

      s._list_owner = this;
      s._list_prev = null;
      s._list_next = _head;

      if (_head != null) _head._list_prev = s;
      _head = s;
    }
    
    /**
     * Requires after to be a member of this list; its old successor is relinked so the back
     * pointers stay consistent.
     */
    public void addAfter(Sprite s, Sprite after)
    {
      if (s._list_owner != null) throw new RuntimeException("Sprite already in a list!");

      s._list_owner = this;
      s._list_prev = after;
      s._list_next = after._list_next;

      if (after._list_next != null) after._list_next._list_prev = s;
      after._list_next = s;
    }
    
    public void remove(Sprite s)
    {
      if (s._list_owner != this) throw new RuntimeException("Sprite belongs to a different list!");

      // If we're in an iterator, we have to manage the iterator's position.
      if (_iterator.peek() == s) _iterator.next();
      
      // A sprite with no predecessor is the head, so in that case the head moves to its successor.
      if (s._list_prev != null)
      {
        s._list_prev._list_next = s._list_next;
      }
      else
      {
        _head = s._list_next;
      }

      if (s._list_next != null)
      {
        s._list_next._list_prev = s._list_prev;
      }
      
      // Clearing all three links lets the sprite be added to any list again.
      s._list_owner = null;
      s._list_prev = null;
      s._list_next = null;
    }
  }

  /**
   * A read-only version of SpriteList.
   * 
   * This can be used to grant unrestricted (read-only) iterator access to the contents of an underlying SpriteList.
   * If an SpriteListShadow is shared by multiple subsystems, only one client may be iterating over it at once.
   * 
   * If client need to perform overlapping iterations, they should release it when they're through.
   */
  public static class SpriteListShadow implements Iterable<Sprite>
  {
    private final SpriteList _sprite_list;
    /**
     * A separate iterator from the list's own, so a walk over the shadow and a walk over the list
     * can run at the same time.
     */
    private final SpriteListIterator _iterator = new SpriteListIterator();

    public SpriteListShadow(SpriteList sprite_list)
    {
      _sprite_list = sprite_list;
    }

    @Override
    public Iterator<Sprite> iterator()
    {
      if (_iterator.peek() != null) throw new RuntimeException("shared iterator already in use");
      // Reads the list's head at the start of each walk, so sprites added at the head since the
      // last walk are seen.
      _iterator.reset(_sprite_list._head);
      return _iterator;
    }

    public void releaseIterator()
    {
      _iterator.reset(null);
    }
  }
}
