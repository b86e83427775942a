/*
 * Drives GameInput with synthetic key and touch events and checks which action numbers it passes
 * to GameLogic.handleAction, recorded by an anonymous GameLogic built with null arguments. The
 * helper key feeds one event, keys replays down/up pairs and returns only the last action, and
 * touch clears the record before its event. The input object keeps its held keys and touches from
 * call to call within a test, so each assertion depends on the ones before it. Touch zones come
 * from loadPreferences, which every touch test calls first, reading the shared default preferences
 * and the package manager's features.
 */
package com.elravik.android.unique_rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameInputTest {
  private final List<Integer> _actions = new ArrayList<Integer>();
  /**
   * handleAction is overridden so no game runs, and each action is appended to _actions in call
   * order.
   */
  private final GameInput _input = new GameInput(JobsTest.app(), new GameLogic(null, null) {
    @Override public synchronized void handleAction(int action) {
      _actions.add(action);
    }
  });

  private boolean key(int action, int code) {
    return _input.onKey(null, code, new KeyEvent(action, code));
  }

  /**
   * Takes action/keycode pairs such as (DOWN, Q, UP, Q); an odd-length array throws on the last
   * index, and a sequence that produces no action throws when the last element of the empty list
   * is read.
   */
  private int keys(int... down_up_codes) {
    _actions.clear();
    for (int i = 0; i < down_up_codes.length; i += 2) {
      key(down_up_codes[i], down_up_codes[i + 1]);
    }
    return _actions.get(_actions.size() - 1);
  }

  /**
   * Unlike keys, this clears the record before the event, so the assertions that follow see only
   * this touch's actions.
   */
  private boolean touch(int action, float x, float y) {
    _actions.clear();
    return _input.onTouch(null, MotionEvent.obtain(0, 0, action, x, y, 0));
  }

  private static final int DOWN = KeyEvent.ACTION_DOWN;
  private static final int UP = KeyEvent.ACTION_UP;

  @Test
  public void lettersMapToTheDpadAndOfTwoHeldDirectionsTheLastPressedWins() {
    assertEquals(1, keys(DOWN, KeyEvent.KEYCODE_Q));
    assertEquals(2, keys(DOWN, KeyEvent.KEYCODE_P));
    assertEquals(1, keys(DOWN, KeyEvent.KEYCODE_O));
    // Held keys carry over between calls: P, pressed above and never released, is still down, and
    // the result here is 2.
    assertEquals(2, keys(UP, KeyEvent.KEYCODE_O, DOWN, KeyEvent.KEYCODE_W, UP, KeyEvent.KEYCODE_SPACE));
    assertEquals(1, keys(DOWN, KeyEvent.KEYCODE_DPAD_LEFT, UP, KeyEvent.KEYCODE_SPACE));
    assertEquals(2, keys(UP, KeyEvent.KEYCODE_DPAD_LEFT));
    // The test expects 0 once W goes up, although P has had no UP event.
    assertEquals(0, keys(UP, KeyEvent.KEYCODE_W));
  }

  @Test
  public void jumpTakesPriorityOverAHeldDirection() {
    // Both directions and then SPACE go down; releasing one direction still reports 4 while SPACE
    // is held, and only the release of SPACE gives 0.
    assertEquals(4, keys(DOWN, KeyEvent.KEYCODE_DPAD_LEFT, DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, DOWN, KeyEvent.KEYCODE_SPACE,
        UP, KeyEvent.KEYCODE_DPAD_RIGHT));
    assertEquals(4, keys(UP, KeyEvent.KEYCODE_DPAD_LEFT));
    assertEquals(0, keys(UP, KeyEvent.KEYCODE_SPACE));
  }

  @Test
  public void systemKeysPassButTheCameraKeyJumpsEvenWithKeysDisabled() {
    // onKey returns false for the volume key, so the event is left to the system.
    assertFalse(key(DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    // Turns key input off by writing the private flag through reflection.
    JobsTest.set(_input, "_key_enabled", false);
    assertFalse(key(DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
    assertTrue(_actions.isEmpty());
    // The camera key is taken (true) and records 4 even with the flag off, while the DPAD key
    // above recorded nothing.
    assertTrue(key(DOWN, KeyEvent.KEYCODE_CAMERA));
    assertEquals(List.of(4), _actions);
  }

  @Test
  public void touchZonesAreTheArrowStripAtTheBottomLeftAndTheRightHalfForJumps() {
    _input.loadPreferences(JobsTest.app());
    // A finger down at (50,450) gives 1; sliding to x 150 gives 2, and sliding to x 250 or up to y
    // 340 leaves the strip and gives 0.
    touch(MotionEvent.ACTION_DOWN, 50, 450);
    assertEquals(List.of(1), _actions);
    touch(MotionEvent.ACTION_MOVE, 150, 450);
    assertEquals(List.of(2), _actions);
    touch(MotionEvent.ACTION_MOVE, 250, 450);
    assertEquals(List.of(0), _actions);
    touch(MotionEvent.ACTION_MOVE, 50, 340);
    assertEquals(List.of(0), _actions);
    // A press in the upper right gives 4; lifting it is consumed (true) but records nothing, while
    // lifting the strip finger gives 0.
    touch(MotionEvent.ACTION_DOWN, 600, 100);
    assertEquals(List.of(4), _actions);
    assertTrue(touch(MotionEvent.ACTION_UP, 600, 100));
    assertTrue(_actions.isEmpty());
    touch(MotionEvent.ACTION_UP, 50, 450);
    assertEquals(List.of(0), _actions);

    // commit writes synchronously, so the reload right after sees touch_xl; the larger zones then
    // reach x 250 and y 340, which gave 0 before.
    PreferenceManager.getDefaultSharedPreferences(JobsTest.app()).edit().putBoolean("touch_xl", true).commit();
    _input.loadPreferences(JobsTest.app());
    touch(MotionEvent.ACTION_DOWN, 250, 450);
    assertEquals(List.of(2), _actions);
    touch(MotionEvent.ACTION_DOWN, 50, 340);
    assertEquals(List.of(1), _actions);
  }

  @Test
  public void onAnOldPlatformTheFingerLeftWhenTheFirstLiftsStillMovesAndClears() {
    _input.loadPreferences(JobsTest.app());
    MotionEvent.PointerProperties second = new MotionEvent.PointerProperties();
    second.id = 1;
    MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
    at.x = 50;
    at.y = 450;
    // SDK_INT is forced to 7 for two events, each carrying one pointer whose id is 1 at index 0;
    // the finally block sets it to 35 so the change does not outlast this test.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 7);
    try {
      for (int action : new int[] { MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
        _actions.clear();
        // The arguments after the coordinates are metaState, buttonState, x and y precision of 1,
        // deviceId, edgeFlags, source and flags.
        assertTrue(_input.onTouch(null, MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] { second },
            new MotionEvent.PointerCoords[] { at }, 0, 0, 1, 1, 0, 0, 0, 0)));
        assertEquals(List.of(action == MotionEvent.ACTION_MOVE ? 1 : 0), _actions);
      }
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }
  }

  @Test
  public void touchIsOffOnAGoogleTv() {
    // With this feature declared before loadPreferences, the input refuses touches: onTouch
    // returns false and records nothing.
    shadowOf(JobsTest.app().getPackageManager()).setSystemFeature("com.google.android.tv", true);
    _input.loadPreferences(JobsTest.app());
    assertFalse(touch(MotionEvent.ACTION_DOWN, 50, 450));
    assertTrue(_actions.isEmpty());
  }
}
