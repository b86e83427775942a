/*
 * Draws a vertical wall as a zero-width trench, reusing the parent's per-track edge projection.
 * Its face is the left edge on the foreground and background tracks. The facing flag picks whether
 * the body extends toward the screen's left or right side. Each draw paints a ledge strip along
 * the far ground line, then the wall body. The colors are static and loaded by bind.
 */
package com.elravik.android.unique_rabbit;

import android.content.Context;

public class SpriteWall extends SpriteTrench {
  /////////////////////////////////////////////////////////////////////////////////////////////////
  ///////////////////////////// SpriteWall ////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////

  private static int _color_wall;
  private static int _color_foreground;

  final boolean _right_facing;

  public SpriteWall(boolean right_facing) {
    super(0);
    _right_facing = right_facing;
  }

  @Override
  public void bind(TwoDee dd, Context context) {
    _color_wall = context.getResources().getColor(R.color.wall);
    _color_foreground = context.getResources().getColor(R.color.foreground);
  }

  @Override
  public void draw(TwoDee dd, float x_offset, float y_offset) {
    updateForOffset(x_offset);

    final float y_foreground = 0;
    final float y_background = y_offset;
    final float x_front = _left[SpriteWorld.TRACK_FOREGROUND];
    final float x_mid = _left[SpriteWorld.TRACK_BACKGROUND];
    // A right-facing wall is filled out to x = 0, or further left if its near edge is off screen.
    // A left-facing one is filled out to the viewport width or further right, so the body covers
    // the screen on its side.
    final float x_inner = (_right_facing ? Math.min(0, x_front) : Math.max(_viewport_width, x_front));
    // Ledge thickness in screen units, drawn above the far ground line.
    final float depth = 32;

    // Ledge on the ground of the wall.
    dd.resetPolygon();
    dd.addPolygon(x_mid, y_background);
    dd.addPolygon(x_mid, y_background - depth);
    dd.addPolygon(x_inner, y_background - depth);
    dd.addPolygon(x_inner, y_background);
    dd.fillPolygon(_color_foreground);

    // Inner
    dd.resetPolygon();
    dd.addPolygon(x_inner, y_foreground);
    dd.addPolygon(x_inner, y_background * 2);
    dd.addPolygon(x_mid, y_background * 2);
    dd.addPolygon(x_mid, y_background);
    dd.addPolygon(x_front, y_foreground);
    dd.fillPolygon(_color_wall);
  }
}
