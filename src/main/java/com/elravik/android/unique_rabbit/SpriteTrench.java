/*
 * Draws a trench as a gap in the ground seen in perspective across several parallax tracks, and
 * tests whether a character falls into it. updateForOffset turns the trench's x and width, kept in
 * background-track units, into screen left and right edges per track. It caches them on the camera
 * offset until the surface size changes. draw fills the trench floor between the background and
 * foreground edges and then any visible side wall. drawTrenchOcclusion fills the foreground ground
 * strip between a left and a right trench. The colors are static, loaded by bind and shared by
 * every instance.
 */
package com.elravik.android.unique_rabbit;

import android.content.Context;

public class SpriteTrench extends Sprite implements TwoDee.SurfaceChangedCallback {
  /////////////////////////////////////////////////////////////////////////////////////////////////
  ///////////////////////////// SpriteTrench //////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////

  private static int _color_foreground;
  private static int _color_background;
  private static int _color_trench_wall;

  protected float _viewport_width = 0;
  /**
   * -1 marks the cached edges stale so the next updateForOffset recomputes them even for an
   * unchanged offset.
   */
  private float _x_offset = -1;
  protected final float[] _left = new float[SpriteWorld.NUM_TRACKS];
  protected final float[] _right = new float[SpriteWorld.NUM_TRACKS];

  public SpriteTrench(int width) {
    super(width, 0, Sprite.TYPE_TRENCH);
  }

  @Override
  public void onSurfaceChanged(float viewport_width, float viewport_height) {
    _viewport_width = viewport_width;
    // Every edge depends on the viewport width, so a size change must invalidate the cache.
    _x_offset = -1;
  }

  protected void updateForOffset(float x_offset) {
    if (_x_offset == x_offset) { return; }

    // Trench left and right are measured as the trench appears in
    // track[1].  Cycle over other tracks and adjust.
    final float back_parallax = SpriteWorld.TRACK_PARALLAX[SpriteWorld.TRACK_BACKGROUND];
    // Recovers the camera centre in background-track units from the screen offset; each track then
    // reprojects it with its own parallax.
    final float camera_x = (_viewport_width / 2 - x_offset) / back_parallax;
    for (int track = 0; track < SpriteWorld.NUM_TRACKS; ++ track) {
      final float parallax = SpriteWorld.TRACK_PARALLAX[track];
      // Screen shift for this track: the camera centre scaled by the track's parallax, placed at
      // mid-viewport.
      final float x_off_replace_parallax =
        -1 * (camera_x * parallax - _viewport_width / 2);
      // Rescales position and width from background to this track; e.g. background parallax 0.5
      // and track parallax 1.0 give a scale of 2, doubling both.
      final float scale = parallax / back_parallax;
      final float x = _x * scale;
      final float w = _width * scale;
      _left[track] = x + x_off_replace_parallax;
      _right[track] = x + w + x_off_replace_parallax;
    }
    _x_offset = x_offset;
  }

  @Override
  public void bind(TwoDee dd, Context context) {
    _color_foreground = context.getResources().getColor(R.color.foreground);
    _color_background = context.getResources().getColor(R.color.background);
    _color_trench_wall = context.getResources().getColor(R.color.trench_wall);
  }

  @Override
  public void draw(TwoDee dd, float x_offset, float y_offset) {
    updateForOffset(x_offset);

    final float y_foreground = 0;
    final float y_background = y_offset;
    // x0 and x2 are the edges at the far ground line, x1 and x3 the edges at the near ground line;
    // the floor quad joins all four.
    final float x0 = _left[SpriteWorld.TRACK_BACKGROUND];
    final float x1 = _left[SpriteWorld.TRACK_FOREGROUND];
    final float x2 = _right[SpriteWorld.TRACK_BACKGROUND];
    final float x3 = _right[SpriteWorld.TRACK_FOREGROUND];

    // Background of trench.
    dd.resetPolygon();
    dd.addPolygon(x1, y_foreground);
    dd.addPolygon(x0, y_background);
    dd.addPolygon(x2, y_background);
    dd.addPolygon(x3, y_foreground);
    dd.fillPolygon(_color_background);

    // Left wall
    if (x1 < x0) {
      if (x0 <= x3) {
        dd.resetPolygon();
        dd.addPolygon(x1, y_foreground);
        dd.addPolygon(x0, y_background);
        dd.addPolygon(x0, y_foreground);
        dd.fillPolygon(_color_trench_wall);
      } else {
        // The far left edge lies past the near right edge, so the wall is clipped by the line
        // through (x3, 0) and (x2, y_background); cutoff_y is that line's height at x0.
        final float cutoff_m = y_background / (x2 - x3);
        final float cutoff_b = y_background - cutoff_m * x2;
        final float cutoff_y = cutoff_m * x0 + cutoff_b;
        dd.resetPolygon();
        dd.addPolygon(x1, y_foreground);
        dd.addPolygon(x0, y_background);
        dd.addPolygon(x0, cutoff_y);
        dd.addPolygon(x3, y_foreground);
        dd.fillPolygon(_color_trench_wall);
      }
    }

    // Right wall.
    if (x3 > x2) {
      if (x2 >= x1) {
        dd.resetPolygon();
        dd.addPolygon(x3, y_foreground);
        dd.addPolygon(x2, y_background);
        dd.addPolygon(x2, y_foreground);
        dd.fillPolygon(_color_trench_wall);
      } else {
        // Mirror of the left clip: the line runs through (x1, 0) and (x0, y_background), evaluated
        // at x2.
        final float cutoff_m = -y_background / (x1 - x0);
        final float cutoff_b = y_background - cutoff_m * x0;
        final float cutoff_y = cutoff_m * x2 + cutoff_b;
        dd.resetPolygon();
        dd.addPolygon(x3, y_foreground);
        dd.addPolygon(x2, y_background);
        dd.addPolygon(x2, cutoff_y);
        dd.addPolygon(x1, y_foreground);
        dd.fillPolygon(_color_trench_wall);
      }
    }
  }

  /**
   * Either trench may be null. Edges default to the screen sides, 0 and viewport_width, and are
   * replaced by the inner edges of whichever trenches are present.
   */
  public static void drawTrenchOcclusion(TwoDee dd, SpriteTrench left_trench, SpriteTrench right_trench,
                                         float x_offset, float y_offset, float viewport_width) {
    if (left_trench != null) { left_trench.updateForOffset(x_offset); }
    if (right_trench != null) { right_trench.updateForOffset(x_offset); }

    // Skipped only when exactly one trench is given and its width is zero; with neither trench,
    // the strip spans the whole viewport.
    if ((left_trench != null || right_trench == null || right_trench._width != 0)
        && (left_trench == null || left_trench._width != 0 || right_trench != null)) {
      float x0 = 0, x1 = 0, x2 = viewport_width, x3 = viewport_width;

      if (left_trench != null) { x0 = left_trench._right[SpriteWorld.TRACK_FOREGROUND]; }
      else if (right_trench != null) { x0 = Math.min(x0, right_trench._left[SpriteWorld.TRACK_FOREGROUND]); }

      if (left_trench != null) { x1 = left_trench._right[SpriteWorld.TRACK_PLAYER]; }
      else if (right_trench != null) { x1 = Math.min(x1, right_trench._left[SpriteWorld.TRACK_PLAYER]); }

      if (right_trench != null) { x2 = right_trench._left[SpriteWorld.TRACK_FOREGROUND]; }
      else if (left_trench != null) { x2 = Math.max(x2, left_trench._right[SpriteWorld.TRACK_FOREGROUND]); }

      if (right_trench != null) { x3 = right_trench._left[SpriteWorld.TRACK_PLAYER]; }
      else if (left_trench != null) { x3 = Math.max(x3, left_trench._right[SpriteWorld.TRACK_PLAYER]); }

      dd.resetPolygon();
      // The one-unit insets pull the strip just inside each trench edge.
      dd.addPolygon(x0 + 1, 0);
      dd.addPolygon(x1 + 1, y_offset);
      dd.addPolygon(x3 - 1, y_offset);
      dd.addPolygon(x2 - 1, 0);
      dd.fillPolygon(_color_foreground);
    }
  }

  public boolean collision(Sprite char_sprite) {
    // Trenches don't have a real top of trench.  Like transparent sprites,
    // trenches are bad if their bottom is deeper than the character sprite.
    // But the top of the trench can be above the top/center of the
    // character and still not have the character fall in.
    final float parallax_scale = SpriteTrench.parallaxScale(SpriteWorld.TRACK_BACKGROUND, SpriteWorld.TRACK_PLAYER);
    // The trench's x and width are in background-track units and are rescaled to the player track
    // before comparing.
    final float x = _x * parallax_scale;
    final float w = _width * parallax_scale;
    if (char_sprite._y > _y + _height) { return false; }
    // Only the character's horizontal centre counts, so a sprite overhanging the edge stays out
    // until its middle crosses.
    final float char_x = char_sprite._x + char_sprite._width / 2;
    if (char_x < x || char_x > x + w) { return false; }
    return true;
  }

  /**
   * Ratio of destination to source parallax; multiplying a coordinate in the source track by it
   * gives the coordinate in the destination track.
   */
  public static float parallaxScale(int from_track, int to_track) {
    final float from_parallax = SpriteWorld.TRACK_PARALLAX[from_track];
    final float to_parallax = SpriteWorld.TRACK_PARALLAX[to_track];
    return to_parallax / from_parallax;
  }
}
