/*
 * Feeds action constants straight into GameLogic.handleAction and checks the rabbit's state
 * machine by reading the private _state, fields of the rabbit's motion, and the recorded outputs.
 * The GameOutput subclass records each output event, and the Runnable counts landings after a
 * fall. setUp gives the logic a rabbit in a fresh SpriteWorld before each test. The recorded
 * outputs are the action constants themselves, so an action that changes nothing shows up as a
 * missing entry.
 */
package com.elravik.android.unique_rabbit;

import static com.elravik.android.unique_rabbit.GameLogic.*;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameLogicTest {
  private final List<Integer> _outputs = new ArrayList<Integer>();
  private int _falls = 0;
  private GameLogic _logic;

  @Before
  public void setUp() {
    GameOutput output = new GameOutput(JobsTest.app()) {
      @Override public synchronized void handleOutput(int output_event) {
        _outputs.add(output_event);
      }
    };
    _logic = new GameLogic(output, new Runnable() {
      @Override public void run() {
        _falls++;
      }
    });
    _logic.loadRabbitSprite(JobsTest.app(), new SpriteWorld());
  }

  private void act(int... actions) {
    for (int action : actions) {
      _logic.handleAction(action);
    }
  }

  private void assertState(int state) {
    assertEquals(state, (int) JobsTest.<Integer>field(_logic, "_state"));
  }

  private float dydt() {
    return JobsTest.<Float>field(_logic.getRabbit()._sprite_motion, "_dydt");
  }

  @Test
  public void jumpsStartOnlyOnTheGroundSoThereIsNoDoubleJump() {
    act(ACTION_JUMP);
    assertState(STATE_JUMP);
    // A jump from the ground sets the upward speed to 0.8; after the motion is set to 0.3 by hand,
    // a second ACTION_JUMP leaves 0.3, so no new jump starts in the air.
    assertEquals(0.8f, dydt(), 0);
    _logic.getRabbit()._sprite_motion.jump(0.3f);
    act(ACTION_JUMP);
    assertEquals(0.3f, dydt(), 0);
    act(ACTION_RIGHT);
    assertState(STATE_RUN_JUMP_RIGHT);
    act(ACTION_JUMP, ACTION_LEFT);
    assertState(STATE_RUN_JUMP_LEFT);
    act(ACTION_LAND);
    assertState(STATE_RUN_LEFT);
    act(ACTION_JUMP);
    assertState(STATE_RUN_JUMP_LEFT);
  }

  @Test
  public void aKnockbackIsNotRetriggeredTheSameWayNorWhileFallingOrFinished() {
    // A repeated right knockback yields one output, and a left one then replaces it, but a fall
    // and a victory each block any later knockback.
    act(ACTION_KNOCKBACK_RIGHT, ACTION_KNOCKBACK_RIGHT);
    assertState(STATE_KNOCKBACK_RIGHT);
    assertEquals(1, _outputs.size());
    act(ACTION_KNOCKBACK_LEFT);
    assertState(STATE_KNOCKBACK_LEFT);
    act(ACTION_FALL, ACTION_KNOCKBACK_RIGHT);
    assertState(STATE_FALL_LEFT);
    act(ACTION_VICTORY, ACTION_KNOCKBACK_LEFT);
    assertState(STATE_VICTORY);
    assertEquals(List.of(ACTION_KNOCKBACK_RIGHT, ACTION_KNOCKBACK_LEFT, ACTION_FALL, ACTION_VICTORY), _outputs);
  }

  @Test
  public void fallsAreIgnoredInAJumpAndLandingAfterAFallRunsTheCallback() {
    act(ACTION_JUMP, ACTION_FALL);
    assertState(STATE_JUMP);
    act(ACTION_LAND, ACTION_FALL, ACTION_FALL);
    assertState(STATE_FALL_RIGHT);
    assertEquals(List.of(ACTION_JUMP, ACTION_FALL), _outputs);
    // During a fall the motion's landing height is overridden to three rabbit heights below zero;
    // ACTION_LAND then runs the callback once and keeps the fall state until ACTION_RESPAWN.
    assertEquals(-3 * _logic.getRabbit()._height, JobsTest.<Float>field(_logic.getRabbit()._sprite_motion, "_override_land_y"), 0);
    act(ACTION_LAND);
    assertEquals(1, _falls);
    assertState(STATE_FALL_RIGHT);
    act(ACTION_RESPAWN, ACTION_LAND, ACTION_LEFT, ACTION_FALL);
    assertState(STATE_FALL_LEFT);
  }

  @Test
  public void victoryAndDefeatReplaceEachOtherButNeitherRepeats() {
    act(ACTION_VICTORY, ACTION_VICTORY, ACTION_DEFEAT, ACTION_DEFEAT, ACTION_VICTORY);
    assertState(STATE_VICTORY);
    assertEquals(List.of(ACTION_VICTORY, ACTION_DEFEAT, ACTION_VICTORY), _outputs);
  }

  @Test
  public void theHeldDirectionIsReplayedAfterActionsThatAreNotInput() {
    act(ACTION_RIGHT, ACTION_KNOCKBACK_LEFT);
    assertState(STATE_KNOCKBACK_LEFT);
    act(ACTION_LAND);
    // After the knockback lands, the still-held right direction is replayed; once ACTION_IDLE has
    // cleared it, the same sequence ends in STATE_NORMAL.
    assertState(STATE_RUN_RIGHT);
    act(ACTION_IDLE, ACTION_KNOCKBACK_LEFT, ACTION_LAND);
    assertState(STATE_NORMAL);
  }

  @Test
  public void idleStopsARunAfter100MsAndSleepsAfter5Seconds() {
    act(ACTION_RIGHT);
    // While a direction is held, no amount of idle time stops the run. After ACTION_IDLE the
    // milliseconds add up: 100 keeps the run and 101 stops it, then 5000 more stays normal and one
    // more goes to sleep.
    _logic.idle(10000);
    assertState(STATE_RUN_RIGHT);
    act(ACTION_IDLE);
    _logic.idle(100);
    assertState(STATE_RUN_RIGHT);
    _logic.idle(1);
    assertState(STATE_NORMAL);
    _logic.idle(5000);
    assertState(STATE_NORMAL);
    _logic.idle(1);
    assertState(STATE_SLEEP);
    // A jump takes the rabbit from sleep straight into STATE_JUMP.
    act(ACTION_JUMP);
    assertState(STATE_JUMP);
  }

  @Test(expected = RuntimeException.class)
  public void anOrOfTwoActionsThrows() {
    // Actions are single values, and an or of two constants is rejected with a RuntimeException.
    act(ACTION_LEFT | ACTION_JUMP);
  }
}
