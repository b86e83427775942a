/*
 * Draws an imageless obstacle as a solid rectangle in the foreground colour: bind() reads the
 * colour resource, and draw() fills the four corners placed from the offset position.
 */
package com.elravik.android.unique_rabbit;

import android.content.Context;

public class SpriteFill extends Sprite
{
  /**
   * Static, so every fill draws in the colour last bound.
   */
  private static int _color_foreground;

  public SpriteFill(int w, int h)
  {
    super(w, h, Sprite.TYPE_OBSTACLE);
  }
  
  @Override
  public void bind(TwoDee dd, Context context)
  {
    _color_foreground = context.getResources().getColor(R.color.foreground);
  }
  
  @Override
  public void draw(TwoDee dd, float x_offset, float y_offset)
  {
    x_offset += _x;
    y_offset += _y;
    
    dd.resetPolygon();
    dd.addPolygon(x_offset, y_offset);
    dd.addPolygon(_width + x_offset, y_offset);
    dd.addPolygon(_width + x_offset, _height + y_offset);
    dd.addPolygon(x_offset, _height + y_offset);
    dd.fillPolygon(_color_foreground);
  }
}
