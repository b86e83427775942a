/*
 * Tests TwoDee's scale and surface handling through a subclass whose native parts only record what
 * they are given. Draws and fills are appended to _calls as strings, and bindImage hands out 1, 2,
 * 3 and so on. The 0.5 passed to the constructor is the scale checked below: surface sizes
 * reported to callbacks are doubled, and drawn coordinates are halved.
 */
package com.elravik.android.unique_rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwoDeeTest {
  private final List<String> _calls = new ArrayList<String>();
  private int _bound = 0;
  private final TwoDee _dd = new TwoDee(JobsTest.app(), 0.5f) {
    @Override public View getView() { return null; }
    @Override public void setBackgroundColor(int color) { }
    // Counts real binds, so a cached bind does not raise _bound.
    @Override int bindImage(Bitmap bitmap) { return ++_bound; }
    @Override protected void drawImage_native(int image_id, float x, float y, int width, int height) {
      _calls.add("draw " + image_id + " " + x + " " + y + " " + width + "x" + height);
    }
    @Override protected void fillPolygon_native(float[] vertices, int num_sides, int color) {
      _calls.add("fill " + Arrays.toString(Arrays.copyOf(vertices, num_sides * 2)));
    }
  };

  @Test
  public void callbacksAddedAfterTheSurfaceExistsGetItAtOnceAndOnlyOnce() {
    TwoDee.SurfaceCreatedCallback created = new TwoDee.SurfaceCreatedCallback() {
      @Override public void onSurfaceCreated(TwoDee dd, Context c) { _calls.add("created"); }
    };
    TwoDee.SurfaceChangedCallback changed = new TwoDee.SurfaceChangedCallback() {
      @Override public void onSurfaceChanged(float w, float h) { _calls.add("changed " + w + "x" + h); }
    };
    _dd.addSurfaceCreatedCallback(created);
    _dd.addSurfaceChangedCallback(changed);
    assertEquals(List.of(), _calls);
    _dd.onSurfaceCreated();
    _dd.onSurfaceChanged(800, 480);
    // At scale 0.5, the 800×480 surface reaches callbacks as 1600×960.
    assertEquals(List.of("created", "changed 1600.0x960.0"), _calls);
    _calls.clear();
    _dd.addSurfaceCreatedCallback(created);
    _dd.addSurfaceChangedCallback(changed);
    // Adding the same two callbacks again calls neither of them.
    assertEquals(List.of(), _calls);
    _dd.addSurfaceChangedCallback(new TwoDee.SurfaceChangedCallback() {
      @Override public void onSurfaceChanged(float w, float h) { _calls.add("late " + w + "x" + h); }
    });
    // A callback added after the surface changed gets the current size at once.
    assertEquals(List.of("late 1600.0x960.0"), _calls);
  }

  @Test
  public void imagesAreDrawnScaledAndSkippedWhenTheyScaleToNothing() {
    _dd.drawImage(3, 10, 20, 1, 40);
    // A width of 1 halves to 0, so nothing is drawn.
    assertEquals(List.of(), _calls);
    _dd.drawImage(3, 10, 20, 2, 40);
    // x, y, width and height are all halved, so 10, 20, 2 and 40 become 5.0, 10.0, 1 and 20.
    assertEquals(List.of("draw 3 5.0 10.0 1x20"), _calls);
  }

  @Test
  public void boundImagesAreCachedPerFlipUntilTheNextSurface() {
    int plain = _dd.bindImage(JobsTest.app(), R.drawable.apple, false, false);
    assertEquals(plain, _dd.bindImage(JobsTest.app(), R.drawable.apple, false, false));
    int flipped = _dd.bindImage(JobsTest.app(), R.drawable.apple, true, false);
    assertNotEquals(plain, flipped);
    assertEquals(flipped, _dd.bindImage(JobsTest.app(), R.drawable.apple, true, false));
    // The cache is keyed by flip as well as by resource: two repeat calls lead to only two real
    // binds.
    assertEquals(2, _bound);
    _dd.onSurfaceCreated();
    // A new surface clears the cache, so the same image is bound again with a new id.
    assertNotEquals(plain, _dd.bindImage(JobsTest.app(), R.drawable.apple, false, false));
  }

  @Test
  public void withNoTrenchOnEitherSideTheOcclusionCoversTheGroundFromEdgeToEdge() {
    SpriteTrench.drawTrenchOcclusion(_dd, null, null, 0, 100, 800);
    // The quad spans x 0.5 to 399.5 and y 0 to 50, which are the values 1 to 799 and 0 to 100
    // halved by the scale.
    assertEquals(List.of("fill [0.5, 0.0, 0.5, 50.0, 399.5, 50.0, 399.5, 0.0]"), _calls);
  }
}
