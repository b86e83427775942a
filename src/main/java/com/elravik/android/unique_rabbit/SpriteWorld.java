package com.elravik.android.unique_rabbit;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/*
 * Parallax scrolling of background and foreground tracks, game play on player track.
 * It's assumed that there's only one player on the player track.
 * Collision detection resolution only applies to the player.
 */
public class SpriteWorld implements
	TwoDee.SurfaceCreatedCallback,
	TwoDee.SurfaceChangedCallback,
	TwoDee.SurfaceDrawCallback {

	/*
	 * Viewport management.
	 */
	public static final int NUM_TRACKS = 5;
	public static final int TRACK_SCENERY = 0;
	public static final int TRACK_BACKGROUND = 1;
	public static final int TRACK_TRENCH = 2;
	public static final int TRACK_PLAYER = 3;
	public static final int TRACK_FOREGROUND = 4;
	public static final int TRACK_NONE = -1;

	/*
	 * Horizontal scroll rate of each track relative to the viewport.
	 */
	public static final float TRACK_PARALLAX[] = {
		0.1f,		// scenery
		0.5f,		// background
		0.5f,		// trench (same as background)
		1.0f,		// player
		1.5f,		// foreground
	};

	/*
	 * Where sprites on each track "work".
	 */
	public static final float TRACK_Y[] = {
		0.5f,		// scenery
		0.5f,		// background
		0.5f,		// trench (same as background)
		0.25f,		// player
		0.0f,		// foreground
	};

	/*
	 * The background track is drawn sunk below the horizon by this amount.
	 */
	public static final int SINK_BACKGROUND_Y = 32;

	/*
	 * Maintain default colors.
	 */
	private int _color_foreground;
	private int _color_background;

	/*
	 * World state.
	 */
	private float _viewport_center = 0.0f;
	private float _viewport_width = 0.0f;
	private float _viewport_height = 0.0f;
	private float _world_size = 0.0f;

	/*
	 * Set of all sprites, not changed over time, once the game starts.
	 * Here to make it easy to perform global operations on all sprites.
	 */
	private final ArrayList<Sprite> _all_sprites = new ArrayList<Sprite>();

	/*
	 * Set of sprites requiring extra attention about having their state
	 * persisted / restored.
	 */
	private final TreeMap<String, Sprite> _serialize_sprites = new TreeMap<String, Sprite>();

	/*
	 * Visible sprites of one track, plus the sprites shadowed off to the
	 * left and to the right of the viewport.
	 */
	private static class SpriteTrack {
		final Sprite.SpriteList _visible = new Sprite.SpriteList();
		final Sprite.SpriteList _left = new Sprite.SpriteList();
		final Sprite.SpriteList _right = new Sprite.SpriteList();

		public void updateVisible(float viewport_left, float viewport_width) {
			float viewport_right = viewport_left + viewport_width;
			// The kept range reaches half a viewport past each side. Left 100 and width 200 keep
			// sprites touching 0 to 400 visible.
			float shadow_width = viewport_width / 2;
			viewport_left -= shadow_width;
			viewport_right += shadow_width;

			/*
			 * Pull sprites from the visible set into the left/right shadowed
			 * sets, as appropriate. The shadowed sets are assumed to be
			 * properly sorted and this should leave them in that state. The
			 * visible set is not assumed to be sorted.
			 */
			for (Sprite sprite : _visible) {
				// A sprite stays visible while any part of it lies in the widened range.
				if (sprite._x + sprite._width < viewport_left) {
					_visible.remove(sprite);
					bubble(_left, sprite, true);
				} else if (sprite._x > viewport_right) {
					_visible.remove(sprite);
					bubble(_right, sprite, false);
				}
			}

			/*
			 * These simple for loops depend on the left/right structures
			 * being ordered from nearest to farthest sprite, and use the
			 * fact that by breaking out of the iteration when something
			 * off-screen has been encountered, only those sprites that have
			 * come on-screen will be added to the visible set.
			 */
			for (Sprite sprite : _left) {
				// Sprites come back nearest first, and the first one still out of range ends the
				// pass.
				if (sprite._x + sprite._width < viewport_left) {
					// Every early break out of a SpriteList or shadow iteration in this class
					// calls releaseIterator first.
					_left.releaseIterator();
					break;
				}
				_left.remove(sprite);
				_visible.add(sprite);
			}

			for (Sprite sprite : _right) {
				if (sprite._x > viewport_right) {
					_right.releaseIterator();
					break;
				}
				_right.remove(sprite);
				_visible.add(sprite);
			}
		}

		/**
		 * Inserts while keeping each list nearest first: _left by descending right edge, _right by
		 * ascending left edge. Sprites with an equal key stay ahead of the new one.
		 */
		private static void bubble(Sprite.SpriteList track, Sprite sprite, boolean left) {
			Sprite prev = null;
			for (Sprite iter : track) {
				if (left) {
					if (iter._x + iter._width < sprite._x + sprite._width) {
						track.releaseIterator();
						break;
					}
				} else {
					if (iter._x > sprite._x) {
						track.releaseIterator();
						break;
					}
				}
				prev = iter;
			}
			if (prev == null) {
				track.add(sprite);
			} else {
				track.addAfter(sprite, prev);
			}
		}
	}

	/*
	 * Track of visible sprites.
	 */
	private final SpriteTrack _sprite_tracks[] = new SpriteTrack[NUM_TRACKS];
	private final Sprite.SpriteListShadow _shadow_tracks[] = new Sprite.SpriteListShadow[NUM_TRACKS];

	/*
	 * Creates the sprite track and its shadow list for every track.
	 */
	public SpriteWorld() {
		int i;

		/*
		 * Managed visible set for each track, as well as a shadowed list,
		 * used for parsing by track to avoid crosstalk with collision
		 * and such simultaneously.
		 */
		for (i = 0; i < NUM_TRACKS; i += 1) {
			_sprite_tracks[i] = new SpriteTrack();
			// The shadow wraps each track's visible list and is what findCollision and inTrench
			// iterate.
			_shadow_tracks[i] = new Sprite.SpriteListShadow(_sprite_tracks[i]._visible);
		}
	}

	/*
	 * Request for a sprite to have its state persisted by unique key and
	 * be restored during a resume.
	 */
	public synchronized void requestSaveAndRestore(Sprite sprite, String key) {
		// A duplicate key throws rather than replacing. The bundle key is the prefix, a dot and
		// this key, so "world" and "door" give "world.door".
		if (_serialize_sprites.containsKey(key)) {
			throw new RuntimeException("key '" + key + "' already in use");
		}
		_serialize_sprites.put(key, sprite);
	}

	/*
	 * Persist explicitly flagged sprite and key information.
	 */
	public synchronized void onSaveInstanceState(String key, Bundle bundle) {
		// TreeMap visits keys in sorted order, so save and restore walk the sprites in the same
		// order.
		for (String sprite_key : _serialize_sprites.keySet()) {
			Sprite sprite = _serialize_sprites.get(sprite_key);
			sprite.onSaveInstanceState(key + "." + sprite_key, bundle);
		}
	}

	/*
	 * Restore explicitly flagged sprite and key information.
	 */
	public synchronized void onRestoreInstanceState(String key, Bundle bundle) {
		for (String sprite_key : _serialize_sprites.keySet()) {
			Sprite sprite = _serialize_sprites.get(sprite_key);
			sprite.onRestoreInstanceState(key + "." + sprite_key, bundle);
		}
	}

	/*
	 * Add sprite to the world.
	 */
	public synchronized void addSprite(Sprite sprite, int track) {

		/*
		 * Add it to the list of all sprites.
		 */
		_all_sprites.add(sprite);

		/*
		 * Add it as a potential visible instance, to track.
		 */
		if (track != TRACK_NONE) {
			// A sprite added with TRACK_NONE is only in _all_sprites: it is bound on surface
			// creation but never drawn or moved here. New sprites enter the visible set unsorted,
			// and the next updateVisible moves out-of-range ones into the ordered shadows.
			_sprite_tracks[track]._visible.add(sprite);
		}
	}

	/*
	 * Update the set of visible sprites of every track, based on the
	 * current viewport position.
	 */
	public synchronized void updateVisible() {
		for (int i = 0; i < NUM_TRACKS; i += 1) {
			// Each track's left edge scales the center by its parallax. Center 1000 and width 400
			// give -100 for scenery and 1300 for foreground.
			float viewport_left = _viewport_center * TRACK_PARALLAX[i];
			viewport_left -= (_viewport_width / 2);
			_sprite_tracks[i].updateVisible(viewport_left, _viewport_width);
		}
	}

	/*
	 * Set the width of the world the player is confined to.
	 */
	public void setWorldSize(float world_size) {
		_world_size = world_size;
	}

	/*
	 * Scroll world as a function of player position.
	 * Returns true if the viewport was scrolled, false otherwise.
	 * The player position is assumed to have been updated prior to this
	 * being called.
	 */
	public synchronized boolean scrollWorld(Sprite player) {
		float viewport_left;
		float player_x;
		float player_right_x;
		float viewport_right;
		float viewport_shift;
		boolean scrolled = true;

		/*
		 * Enforce whole world boundaries for player.
		 */
		if (player._x < 0.0f) {
			player._x = 0.0f;
		}
		// The right clamp runs second, so when the world is narrower than the player it wins and x
		// goes below zero.
		if (player._x + player._width > _world_size) {
			player._x = _world_size - player._width;
		}

		/*
		 * Allow scrolling with player as it moves away from center of the
		 * screen.
		 */
		viewport_left = _viewport_center - (_viewport_width / 2);
		player_x = player._x - viewport_left;
		player_right_x = player_x + player._width;
		// These are screen coordinates. A right edge past the screen middle scrolls right, and a
		// left edge nearer than the threshold to the screen's left scrolls left.
		viewport_right = _viewport_width / 2;
		viewport_shift = _viewport_width / 4;
		// The left threshold is capped so the band still holds the player. Width 800 and player
		// 100 give 200; a player of 350 gives 50.
		viewport_shift = Math.min(viewport_shift, viewport_right - player._width);
		if (player_x < viewport_shift) {
			_viewport_center -= (viewport_shift - player_x);
		} else if (player_right_x > viewport_right) {
			_viewport_center += (player_right_x - viewport_right);
		} else {
			scrolled = false;
		}

		// Only the center changes here. The visible sets stay as they were until updateVisible is
		// called.
		return scrolled;
	}

	/*
	 * Once the window where we're going to be drawing is established,
	 * allocate anything that's tied to them.
	 */
	@Override
	public synchronized void onSurfaceCreated(TwoDee dd, Context context) {
		Iterator<Sprite> iterator;
		long start_time;
		long delta_time;
		Sprite sprite;

		/*
		 * Allocate anything that depends on Activity initalization being
		 * complete.
		 */
		start_time = SystemClock.uptimeMillis();
		// Colors need the Context's resources, so they are read here and not in the constructor.
		_color_foreground = context.getResources().getColor(R.color.foreground);
		_color_background = context.getResources().getColor(R.color.background);
		dd.setBackgroundColor(_color_background);

		/*
		 * Bind all these sprites to our new drawing canvas.
		 */
		iterator = _all_sprites.iterator();
		while (iterator.hasNext()) {
			sprite = iterator.next();
			sprite.bind(dd, context);
		}
		// The sprite set is fixed once the game starts, so its capacity is trimmed after binding.
		_all_sprites.trimToSize();
		delta_time = SystemClock.uptimeMillis() - start_time;
		Log.i("SpriteWorld", "bound " + _all_sprites.size() + " sprites to TwoDee in " + delta_time + " msecs");
	}

	/*
	 * Record the new viewport size.
	 */
	@Override
	public synchronized void onSurfaceChanged(float width, float height) {
		// Until this runs both are zero, so scrolling, visibility and drawing all work with an
		// empty viewport.
		_viewport_width = width;
		_viewport_height = height;
	}

	/*
	 * Paint the ground up to the horizon, then draw each of the tracks,
	 * with the trench occlusions drawn over the player track.
	 */
	@Override
	public synchronized void onSurfaceDraw(TwoDee dd) {
		int i;
		float viewport_left;
		float y;
		float offset_x;
		float offset_y;
		Sprite sprite;
		Iterator<Sprite> iterator;

		/*
		 * Flat dirt and grass, using the horizon line.
		 */
		y = _viewport_height * TRACK_Y[TRACK_BACKGROUND];
		// The ground fill stops at the sunk horizon, the same height the background track is drawn
		// at.
		y -= SINK_BACKGROUND_Y;
		dd.fillRect(0.0f, 0.0f, _viewport_width, y, _color_foreground);

		/*
		 * Draw the visible sprites of each track at its parallax offset.
		 */
		for (i = 0; i < NUM_TRACKS; i += 1) {
			// Tracks are drawn in index order, so each covers the ones before it and the
			// foreground goes last.
			viewport_left = _viewport_center * TRACK_PARALLAX[i];
			viewport_left -= (_viewport_width / 2);
			y = _viewport_height * TRACK_Y[i];
			if (i == TRACK_BACKGROUND) {
				y -= SINK_BACKGROUND_Y;
			}
			offset_x = -viewport_left;
			offset_y = y;
			iterator = _sprite_tracks[i]._visible.iterator();
			while (iterator.hasNext()) {
				sprite = iterator.next();
				sprite.draw(dd, offset_x, offset_y);
			}

			/*
			 * Trench occlusions go over the player track.
			 */
			if (i == TRACK_PLAYER) {
				// Occlusions go after the player track but before the foreground, so they cover
				// player-track sprites and are covered by foreground ones.
				drawTrenchOcclusion(dd);
			}
		}
	}

	/*
	 * Draw demi trenches over other sprites, but under foreground.
	 */
	private void drawTrenchOcclusion(TwoDee dd) {
		float x;
		float x_min;
		float y;
		float offset_x;
		float offset_y;
		SpriteTrench trench_nearest;
		SpriteTrench trench_farthest;

		/*
		 * Calculate the offset for the trench track.
		 */
		x = _viewport_center * TRACK_PARALLAX[TRACK_TRENCH];
		x -= (_viewport_width / 2);
		offset_x = -x;
		// The horizontal offset uses the trench parallax, the vertical offset the player track's
		// height.
		offset_y = _viewport_height * TRACK_Y[TRACK_PLAYER];

		/*
		 * Walk the visible trenches from right to left, drawing the
		 * occlusion between each pair of neighbours.
		 */
		trench_farthest = null;
		for (;;) {

			/*
			 * Rightmost trench that lies left of the previous one.
			 */
			trench_nearest = null;
			// x_min holds the largest x found so far below the previous trench. With N visible
			// trenches SpriteTrench.drawTrenchOcclusion is called N+1 times, first with farthest
			// null and last with nearest null.
			x_min = Float.MAX_VALUE;
			for (Sprite sprite : _sprite_tracks[TRACK_TRENCH]._visible) {
				// The strict comparisons skip trenches at the same x as the previous one and keep
				// the first found among ties, so of several trenches at one x only one is used.
				if (trench_farthest != null && sprite._x >= trench_farthest._x) {
					continue;
				}
				if (trench_nearest != null && !(sprite._x > x_min)) {
					continue;
				}
				trench_nearest = (SpriteTrench)sprite;
				x_min = trench_nearest._x;
			}

			/*
			 * No trenches visible at all: just paint the ground up to
			 * the player track.
			 */
			if (trench_farthest == null && trench_nearest == null) {
				// With no trenches the ground is filled up to the player track height instead.
				y = _viewport_height * TRACK_Y[TRACK_PLAYER];
				dd.fillRect(0.0f, 0.0f, _viewport_width, y, _color_foreground);
				return;
			}

			/*
			 * Draw the occlusion between the two neighbouring trenches.
			 */
			SpriteTrench.drawTrenchOcclusion(dd, trench_nearest, trench_farthest, offset_x, offset_y, _viewport_width);

			/*
			 * Iterate.
			 */
			if (trench_nearest == null) {
				break;
			}
			trench_farthest = trench_nearest;
		}
	}

	/*
	 * Apply motion to visible sprites on the player track.
	 */
	public synchronized void applySpriteMotion(int dt) {
		for (Sprite sprite : _sprite_tracks[TRACK_PLAYER]._visible) {
			if (sprite._sprite_motion != null) {
				sprite._sprite_motion.apply(sprite, dt);
			}
		}
	}

	/*
	 * Apply animation to visible sprites on the player track.
	 */
	public synchronized void applySpriteAnimation(int dt) {
		for (Sprite sprite : _sprite_tracks[TRACK_PLAYER]._visible) {
			if (sprite._sprite_animation != null) {
				sprite._sprite_animation.apply(sprite, dt);
			}
		}
	}

	/*
	 * Apply squish to visible sprites on the player track.
	 */
	public synchronized void applySpriteSquish(int dt) {
		for (Sprite sprite : _sprite_tracks[TRACK_PLAYER]._visible) {
			if (sprite._sprite_squish != null) {
				sprite._sprite_squish.apply(sprite, dt);
			}
		}
	}

	/*
	 * Apply AI to visible sprites on the player track.
	 */
	public synchronized void applySpriteAI(int dt, Sprite player) {
		for (Sprite sprite : _sprite_tracks[TRACK_PLAYER]._visible) {
			if (sprite._sprite_ai != null) {
				sprite._sprite_ai.apply(sprite, dt, player);
			}
		}
	}

	/*
	 * Apply patrol to visible sprites on the player track.
	 */
	public synchronized void applySpritePatrol(int dt, Sprite player) {
		for (Sprite sprite : _sprite_tracks[TRACK_PLAYER]._visible) {
			if (sprite._sprite_patrol != null) {
				sprite._sprite_patrol.apply(sprite, this);
			}
		}
	}

	/*
	 * Deal with any collisions that we encounter with obstacles (TYPE_OBSTACLE).
	 */
	public synchronized boolean applyObstacles(Sprite player) {
		boolean bop = false;
		for (Sprite sprite : _sprite_tracks[TRACK_PLAYER]._visible) {
			if (sprite._type != Sprite.TYPE_OBSTACLE) {
				continue;
			}
			if (testCollision(sprite, player)) {
				// Each rewind moves the player, so later obstacles are tested against the adjusted
				// position. The result is true if any rewind ended on top.
				bop |= rewindCollision(sprite, player);
			}
		}
		return bop;
	}

	/*
	 * Return a collision between a player and anything under a bitmask.
	 */
	public synchronized Sprite findCollision(Sprite player, int type_mask) {
		Sprite colliding = null;
		// This iterates the shadow of the visible list rather than _visible. The first match in
		// list order is returned, or null if none.
		Iterator<Sprite> iterator = _shadow_tracks[TRACK_PLAYER].iterator();
		while (iterator.hasNext()) {
			Sprite sprite = iterator.next();
			if ((sprite._type & type_mask) != 0) {
				if (testCollision(sprite, player)) {
					colliding = sprite;
					_shadow_tracks[TRACK_PLAYER].releaseIterator();
					break;
				}
			}
		}
		return colliding;
	}

	/*
	 * Return the trench the player is in, if any.
	 */
	public synchronized Sprite inTrench(Sprite player) {
		Sprite colliding = null;
		Iterator<Sprite> iterator = _shadow_tracks[TRACK_TRENCH].iterator();
		while (iterator.hasNext()) {
			Sprite sprite = iterator.next();
			// Every sprite on the trench track must be a SpriteTrench, or this cast throws.
			if (((SpriteTrench)sprite).collision(player)) {
				colliding = sprite;
				_shadow_tracks[TRACK_TRENCH].releaseIterator();
				break;
			}
		}
		return colliding;
	}

	/*
	 * Test for straightforward bounding box collisions between two sprites.
	 */
	private static boolean testCollision(Sprite a, Sprite b) {
		// Edges that only touch are not a collision, and a sprite never collides with itself.
		return (a != b) && !(
			(a._x + a._width <= b._x) ||
			(a._x >= b._x + b._width) ||
			(a._y + a._height <= b._y) ||
			(a._y >= b._y + b._height));
	}

	/*
	 * Move the player back out of the obstacle along its last step, then
	 * keep whichever axis of the step stays collision free.
	 * Returns true when the player ends up on top of the obstacle.
	 */
	private static boolean rewindCollision(Sprite obstacle, Sprite player) {
		boolean bop = false;

		float prev_player_x = player.prev_x();
		float prev_player_y = player.prev_y();
		// The fallback starts as the previous position, so if every probe still collides the
		// player is put back where it was.
		float alt_x = prev_player_x;
		float alt_y = prev_player_y;
		float delta_x = player._x - prev_player_x;
		float delta_y = player._y - prev_player_y;
		float delta = Math.max(Math.abs(delta_x), Math.abs(delta_y));
		// With no movement the player is left overlapping and false is returned.
		if (delta == 0.0f) {

			/*
			 * The player overlaps the obstacle without having moved, so
			 * there's no path to rewind along.
			 */
			Log.e("SpriteWorld", "zero distance collision?");
		} else {

			/*
			 * First of all, do a binary search for a collision-free position
			 * between the old and new positions for the player.
			 */
			float space = 1.0f / delta;
			// hb is the fraction of the step being tried, and ha is the next adjustment to it.
			float hb = 0.5f;
			float ha = 0.5f;
			// Each pass halves the step fraction, and the search stops once that fraction is finer
			// than one unit of the larger axis move. With delta 8, space is 0.125 and fractions
			// 0.5, 0.25 and 0.125 are tried, three probes in all.
			while (ha >= space) {

				/*
				 * Try the halfway position.
				 */
				player._x = prev_player_x + (delta_x * hb);
				player._y = prev_player_y + (delta_y * hb);
				ha /= 2;

				/*
				 * Is the player now free from colliding with the obstacle?
				 */
				if (testCollision(obstacle, player)) {

					/*
					 * Still colliding, try a different half way point, further back.
					 */
					hb -= ha;
				} else {

					/*
					 * Not colliding, try a different half way point, further forward.
					 */
					hb += ha;

					/*
					 * Hey, this is a known position without a collision, so
					 * it's our current best "correct" position.
					 */
					alt_x = player._x;
					alt_y = player._y;
				}
			}

			/*
			 * Start from the last known collision-free position.
			 */
			player._x = alt_x;
			// From the last free point each axis of the step is retried alone: x first with y held
			// at the free value, then y with the resolved x. Motion along one axis is kept while
			// the blocked axis is undone.
			player._y = alt_y;

			/*
			 * Try the full x movement.
			 */
			player._x = prev_player_x + delta_x;
			if (testCollision(obstacle, player)) {

				/*
				 * Still colliding, fall back to the safe x position.
				 */
				player._x = alt_x;
			}

			/*
			 * Now try the full y movement.
			 */
			player._y = prev_player_y + delta_y;
			if (testCollision(obstacle, player)) {

				/*
				 * Still colliding, fall back to the safe y position.
				 */
				player._y = alt_y;
			}

			/*
			 * Player must be above obstacle.
			 * For simplicity's sake, we'll ignore any side-bump interaction.
			 */
			if ((player._x + player._width > obstacle._x) && (player._x < obstacle._x + obstacle._width) && (player._y > obstacle._y + obstacle._height)) {
				// Only a player strictly above the top edge counts. Resting exactly on top, which
				// testCollision treats as no contact, does not.
				bop = true;
			}
		}

		return bop;
	}

	/*
	 * Search for a place to put the player such that there's not an instant
	 * fail state triggered immedately upon starting. The search is in the
	 * negative-x direction.
	 */
	public void findSafePlacement(Sprite player) {

		/*
		 * Search in the negative-x direction for a safe place for the player
		 * to be.
		 */
		for (;;) {
			// Steps 5 units left per try with no lower bound, and ends only at a spot that passes
			// all three checks.
			player._x -= 5;

			/*
			 * Not safe here? Keep searching.
			 */
			if (!isSafe(player)) {
				continue;
			}

			/*
			 * The spot half a width to the right must be safe too.
			 */
			int safety_gap = player._width / 2;

			// The gap uses integer division, so width 33 gives 16. x is restored before every
			// retry.
			player._x += safety_gap;
			if (!isSafe(player)) {
				player._x -= safety_gap;
				continue;
			}
			player._x -= safety_gap;

			/*
			 * The spot half a width to the left must be safe too.
			 */
			player._x -= safety_gap;
			if (!isSafe(player)) {
				player._x += safety_gap;
				continue;
			}
			player._x += safety_gap;
			break;
		}
	}

	/*
	 * Is the player safe in relation to the world?
	 * Presumes the player's coordinates have been updated accordingly.
	 */
	private boolean isSafe(Sprite player) {
		return
			(inTrench(player) == null) &&
			(findCollision(player, Sprite.TYPE_OBSTACLE | Sprite.TYPE_ENEMY | Sprite.TYPE_VICTORY) == null);
	}

	/*
	 * Place the sprite at the top of the screen and let it drop.
	 */
	public void fallFromSky(Sprite player) {
		if (player._sprite_motion == null) {
			// Throws before y is changed.
			throw new RuntimeException("missing SpriteMotion");
		}
		// Starts 1 - 0.25 of the height up: height 480 gives 360.
		player._y = _viewport_height * (1 - TRACK_Y[TRACK_PLAYER]);
		player._sprite_motion.jump(SpriteMotion.DROP_SPEED);
	}
}
