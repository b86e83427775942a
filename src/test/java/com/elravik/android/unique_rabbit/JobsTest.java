/*
 * Runs the app under Robolectric the way a player would: each test gets the main menu from Play,
 * sends it step strings such as clicks, list rows, keys, holds and waits, and checks the activity
 * on top, its level extra, and game fields read by reflection. The static helpers are shared with
 * the other test classes, which use app, field and set to reach private state. Progress lives in
 * SettingsActivity's stored max level on the shared application, so level(n) unlocks level n
 * before picking it from the Continue list.
 */
package com.elravik.android.unique_rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * One test a job, each run from the main menu through the screens that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  /**
   * Searches the runtime class and then each superclass for a declared field of that name, so
   * private fields of a base class are found too, and the nearest declaration wins when a name
   * repeats. It throws IllegalArgumentException with the name when no class declares it.
   */
  private static Field declared(Object object, String name) {
    for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
      try {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      } catch (NoSuchFieldException e) {
        continue;
      }
    }
    throw new IllegalArgumentException(name);
  }

  @SuppressWarnings("unchecked")
  static <T> T field(Object object, String name) {
    try {
      return (T) declared(object, name).get(object);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Field.set unboxes a wrapper value when the target field is primitive.
   */
  static void set(Object object, String name, Object value) {
    try {
      declared(object, name).set(object, value);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  static Play menu() {
    return new Play().quiet().start();
  }

  /** Level n running, from Continue, its cinematic skipped. */
  static Play level(int n) {
    // Raising the stored max level to n is what enables row n in the Continue list; a locked row
    // leaves Continue on top.
    SettingsActivity.setMaxLevel(app(), n);
    Play play = menu().steps("click splash_button_id_continue", "row " + n);
    // Only some levels open with a cinematic; when one is on top, a key asks to skip and yes goes
    // on to the game's loading dialog, which the last step dismisses.
    if (play.top() instanceof CinematicActivity) {
      play.steps("key Q", "click skip_button_id_yes");
    }
    return play.step("click loading_button_id_start");
  }

  static Sprite rabbit(Play play) {
    // This reads the top activity's private _game_logic, so the top must be a running
    // GameActivity.
    return ((GameLogic) field(play.top(), "_game_logic")).getRabbit();
  }

  static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  static void clickThroughCinematic(Play play) {
    // There are at most 40 steps, so a cinematic that never ends fails the next assertion instead
    // of looping; a screen with neither button shown is given 500 ms.
    for (int i = 0; i < 40 && play.top() instanceof CinematicActivity; i++) {
      if (play.top().findViewById(R.id.intro_button_id_next).isShown()) {
        play.step("click intro_button_id_next");
      } else if (play.top().findViewById(R.id.intro_button_id_start).isShown()) {
        play.step("click intro_button_id_start");
      } else {
        play.step("wait 500");
      }
    }
  }

  static void assertLevel(Play play, Class<?> screen, int level) {
    assertEquals(screen, play.top().getClass());
    // The level is read back from the intent that started the top activity, where 0 is the random
    // level.
    assertEquals(level, UniqueRabbit.getLevel(play.top().getIntent()));
  }

  @Test
  public void optionsMenuOpensPauseSettingsAndAboutAndPassesUnknownItemsOn() {
    Play play = menu();
    play.step("menu menu_id_pause");
    assertTrue(play.top() instanceof PauseActivity);
    play.steps("click pause_button_id_back", "menu menu_id_settings");
    assertTrue(play.top() instanceof SettingsActivity);
    play.steps("back", "menu menu_id_about");
    assertTrue(play.top() instanceof AboutActivity);
    // splash_button_id_about is an id the options menu has no item for, and MenuHandler answers
    // false for it.
    assertFalse(MenuHandler.onOptionsItemSelected(play.top(), new RoboMenuItem(R.id.splash_button_id_about)));
  }

  @Test
  public void newGamePlaysTheIntroThenLevel1() {
    Play play = menu().step("click splash_button_id_new_game");
    assertLevel(play, CinematicActivity.class, 1);
    clickThroughCinematic(play);
    assertLevel(play, GameActivity.class, 1);
  }

  @Test
  public void cinematicAsksToSkipOnAnUntakenTouchOrKey() {
    // A touch at (400,240) that the cinematic does not handle opens the skip dialog; no dismisses
    // it, and the cinematic goes on where it was.
    Play play = menu().steps("click splash_button_id_new_game", "touch 400 240");
    assertNotNull(play.dialog());
    play.step("click skip_button_id_no");
    assertNull(play.dialog());
    play.step("click intro_button_id_next");
    assertEquals(app().getString(R.string.intro_apples_1), text(play.top().getWindow().getDecorView(), R.id.intro_textview_id_text));
    // A key also asks to skip, and yes leads straight to the level 1 game.
    play.steps("key Q", "click skip_button_id_yes");
    assertLevel(play, GameActivity.class, 1);
  }

  /** A game closed while its loader still waits for the surface. */
  static void leaveAGameBeforeItsSurfaceComes() throws InterruptedException {
    // Only create runs, so the surface never arrives. The loop polls the loading dialog's status
    // for up to 5000 rounds of a 2 ms sleep and a main looper idle, then destroys the activity
    // while it still waits.
    ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).create();
    Dialog loading = field(game.get(), "_load_game_dialog");
    for (int i = 0; i < 5000 && !text(loading.getWindow().getDecorView(), R.id.loading_textview_id_status).equals("waiting for surface"); i++) {
      Thread.sleep(2);
      shadowOf(Looper.getMainLooper()).idle();
    }
    game.destroy();
  }

  @Test
  public void levelLoadsThenKeysAndTouchesMoveTheRabbit() throws InterruptedException {
    // The next game starts right after a game was destroyed mid-load, and the screen is switched
    // off and on before its start button is pressed.
    leaveAGameBeforeItsSurfaceComes();
    Play play = menu().steps("click splash_button_id_new_game", "key Q", "click skip_button_id_yes", "screen off", "screen on");
    Dialog loading = play.dialog();
    assertEquals("Level 1", text(loading.getWindow().getDecorView(), android.R.id.title));
    assertEquals("The Orchard Gate", text(loading.getWindow().getDecorView(), R.id.loading_textview_id_levelname));
    play.step("click loading_button_id_start");
    assertNull(play.dialog());

    Sprite rabbit = rabbit(play);
    float x = rabbit._x;
    // Holding right for 300 ms must move the rabbit more than 100 pixels; after the release a
    // SPACE lifts it above y 40 within 100 ms, and 1000 ms let it land before the touch part.
    play.steps("hold DPAD_RIGHT", "wait 300");
    assertTrue(rabbit._x > x + 100);
    play.steps("release DPAD_RIGHT", "key SPACE", "wait 100");
    assertTrue(rabbit._y > 40);
    play.step("wait 1000");
    x = rabbit._x;
    // A finger at (40,440) lies in the bottom-left arrow strip and moves the rabbit left.
    play.steps("touch 40 440", "wait 300", "lift 40 440");
    assertTrue(rabbit._x < x - 100);
  }

  @Test
  public void winningLevel1RaisesTheMaxLevelAndGoesOnToLevel2AndLevel5LeadsIntoCinematic6() {
    Play play = level(1);
    SettingsActivity.setMaxLevel(app(), 1);
    Activity game = play.top();
    play.step("hold DPAD_RIGHT");
    // Up to 20 jumps of 800 ms while holding right, stopping once the game activity is replaced;
    // the win stores 2 as the max level and starts level 2.
    for (int i = 0; i < 20 && play.top() == game; i++) {
      play.steps("key SPACE", "wait 800");
    }
    assertEquals(2, SettingsActivity.getMaxLevel(app()));
    assertLevel(play, GameActivity.class, 2);

    play = level(5);
    Sprite rabbit = rabbit(play);
    // Places the rabbit so its right edge is 20 pixels short of the world's end, so holding right
    // for 2500 ms finishes level 5, which leads into cinematic 6.
    rabbit._x = JobsTest.<Float>field(field(play.top(), "_sprite_world"), "_world_size") - rabbit._width - 20f;
    play.steps("hold DPAD_RIGHT", "wait 2500");
    assertLevel(play, CinematicActivity.class, 6);
  }

  @Test
  public void losingAllHealthStartsTheSameLevelAgain() {
    Play play = level(2);
    Activity game = play.top();
    // Starting at x 1000 and holding right, the rabbit must lose all its health within 40 waits of
    // 500 ms; the game is then replaced by a new GameActivity for level 2.
    rabbit(play)._x = 1000;
    play.step("hold DPAD_RIGHT");
    for (int i = 0; i < 40 && play.top() == game; i++) {
      play.step("wait 500");
    }
    assertTrue(play.top() != game);
    assertLevel(play, GameActivity.class, 2);
  }

  @Test
  public void theBossTakesSeveralStompsAndItsSquishWinsLevel15() {
    Play play = level(15);
    // The boss is looked up by its key in the world's _serialize_sprites map, and its health bar
    // is read from its squish component.
    Map<String, Sprite> sprites = field(field(play.top(), "_sprite_world"), "_serialize_sprites");
    Sprite boss = sprites.get("xml.7");
    Health boss_health = field(boss._sprite_squish, "_boss_health");
    Sprite rabbit = rabbit(play);
    // Each stomp drops the rabbit from 60 pixels above the boss at DROP_SPEED. Health falls 0.2001
    // a stomp, e.g. 1 - 3 * 0.2001 = 0.3997 after the third, with max clamping the fifth to 0.
    // Only the fifth stomp starts the squish or leaves the boss an orphan.
    for (int stomp = 1; stomp <= 5; stomp++) {
      play.step("key SPACE");
      rabbit._x = boss._x;
      rabbit._y = boss._y + boss._height + 60;
      rabbit._sprite_motion.jump(SpriteMotion.DROP_SPEED);
      play.step("wait 700");
      assertEquals(stomp == 5, boss._sprite_squish.active() || boss.isOrphan());
      assertEquals(Math.max(0, 1 - stomp * 0.2001f), boss_health._health, 0.01f);
    }
    // 2600 ms after the squish, the win leads into cinematic 16.
    play.step("wait 2600");
    assertLevel(play, CinematicActivity.class, 16);
  }

  @Test
  public void continueListsReachedLevelsAndLocksTheRest() {
    // With max level 3, rows 1 to 3 carry level names and are enabled, rows 4 to 15 read locked
    // and are disabled, and clicking row 4 leaves Continue on top.
    SettingsActivity.setMaxLevel(app(), 3);
    Play play = menu().step("click splash_button_id_continue");
    ListAdapter rows = ((ListView) play.top().findViewById(android.R.id.list)).getAdapter();
    assertEquals(15, rows.getCount());
    assertEquals("1. The Orchard Gate", rows.getItem(0));
    assertEquals("3. Frog Pond", rows.getItem(2));
    assertTrue(rows.isEnabled(2));
    assertEquals("4. locked", rows.getItem(3));
    assertFalse(rows.isEnabled(3));
    assertEquals("15. locked", rows.getItem(14));
    assertEquals("You have reached level 3 – pick a level to play",
        text(play.top().getWindow().getDecorView(), R.id.continue_textview_text_header));
    play.step("row 4");
    assertTrue(play.top() instanceof ContinueActivity);
    play.step("row 2");
    assertLevel(play, GameActivity.class, 2);
  }

  @Test
  public void randomLaysOutANewLevelWithARabbitAndAVictory() {
    // Level 0 starts the random layout, and its loading dialog shows a bare Level title.
    Play play = menu().step("click splash_button_id_random");
    assertLevel(play, GameActivity.class, 0);
    View loading = play.dialog().getWindow().getDecorView();
    assertEquals("Level", text(loading, android.R.id.title));
    assertEquals("A random level", text(loading, R.id.loading_textview_id_levelname));
    int victories = 0;
    for (Sprite sprite : JobsTest.<Iterable<Sprite>>field(field(play.top(), "_sprite_world"), "_all_sprites")) {
      victories += sprite._type == Sprite.TYPE_VICTORY ? 1 : 0;
    }
    assertEquals(1, victories);
    assertEquals(200, rabbit(play)._x, 0);
  }

  @Test
  public void afterLevel15Cinematic16PlaysThenTheEndAndBackReturnsToTheMenu() {
    Play play = menu();
    // Calls the menu's onActivityResult directly with the data for level 16 and its cinematic;
    // RESULT_CANCELED makes no difference because the menu checks only the data.
    shadowOf(play.top()).callOnActivityResult(0, Activity.RESULT_CANCELED, UniqueRabbit.getResultIntent(16, true));
    play.step("wait 0");
    assertLevel(play, CinematicActivity.class, 16);
    // Ending the cinematic leads to EndActivity, which play() picks when GameActivity has no
    // resource for the level.
    clickThroughCinematic(play);
    assertTrue(play.top() instanceof EndActivity);
    play.step("click end_button_id_back");
    assertTrue(play.top() instanceof UniqueRabbit);
  }

  @Test
  public void aboutShowsTheManifestVersion() {
    Play play = menu().step("click splash_button_id_about");
    assertEquals("v1.0", text(play.top().getWindow().getDecorView(), R.id.about_textview_id_version));
  }

  @Test
  public void pauseOverALevelReturnsToTheGameWhereItWas() {
    Play play = level(2);
    Activity game = play.top();
    Sprite rabbit = rabbit(play);
    // The rabbit is moved, released and given 300 ms to stop, so its x is fixed before the pause;
    // after back, the same activity is on top with x unchanged, and holding right still moves it.
    play.steps("hold DPAD_RIGHT", "wait 300", "release DPAD_RIGHT", "wait 300");
    float x = rabbit._x;
    play.step("menu menu_id_pause");
    assertTrue(play.top() instanceof PauseActivity);
    play.step("click pause_button_id_back");
    assertTrue(play.top() == game);
    assertEquals(x, rabbit._x, 0);
    play.steps("hold DPAD_RIGHT", "wait 300");
    assertTrue(rabbit._x > x + 100);
  }

  static boolean checked(Activity settings, String key) {
    return ((CheckBoxPreference) ((PreferenceActivity) settings).findPreference(key)).isChecked();
  }

  @Test
  public void settingsShowTheirDefaultsAndTheGameReadsThemWhenItResumes() {
    Play play = level(2);
    Activity game = play.top();
    play.step("menu menu_id_settings");
    // The defaults before any change: easy mode and large touch controls off, sound and vibration
    // on.
    assertFalse(checked(play.top(), "ez"));
    assertFalse(checked(play.top(), "touch_xl"));
    assertTrue(checked(play.top(), "sound"));
    assertTrue(checked(play.top(), "vibrate"));
    // Rows: Game, Easy mode, Input, Large touch controls, Output, Sound, Vibration.
    play.steps("row 2", "row 4", "row 6", "back");
    // Back returns to the same game, which has reread the settings: easy mode on and touch
    // controls scaled to 0.33.
    assertTrue(play.top() == game);
    assertTrue(JobsTest.<Health>field(game, "_health")._easy_mode);
    assertEquals(0.33f, JobsTest.<Float>field(field(game, "_game_input"), "_touch_controls_scale"), 0);

    GameLogic logic = field(game, "_game_logic");
    ShadowSoundPool sounds = shadowOf((android.media.SoundPool) field(field(game, "_game_output"), "_sound_pool"));
    org.robolectric.shadows.ShadowVibrator vibrator = shadowOf(app().getSystemService(Vibrator.class));
    // With sound off, a knockback plays no sound but still vibrates.
    logic.handleAction(GameLogic.ACTION_KNOCKBACK_LEFT);
    assertFalse(sounds.wasResourcePlayed(R.raw.right_hook_soundbible));
    assertTrue(vibrator.isVibrating());

    // After 100 ms, rows 6 and 7 turn sound back on and vibration off. The second knockback comes
    // from the other side because GameLogic ignores a repeat from the same side.
    play.steps("wait 100", "menu menu_id_settings", "row 6", "row 7", "back");
    assertFalse(vibrator.isVibrating());
    logic.handleAction(GameLogic.ACTION_KNOCKBACK_RIGHT);
    assertTrue(sounds.wasResourcePlayed(R.raw.right_hook_soundbible));
    assertFalse(vibrator.isVibrating());
  }

  @Test
  public void aGoogleTvGetsItsOwnSettingsAndNoTouchInput() {
    shadowOf(app().getPackageManager()).setSystemFeature("com.google.android.tv", true);
    Play play = menu().step("menu menu_id_settings");
    // On a TV the large touch controls preference is absent while sound is still offered.
    assertNull(((PreferenceActivity) play.top()).findPreference("touch_xl"));
    assertTrue(checked(play.top(), "sound"));
    play.steps("back", "click splash_button_id_continue", "row 1", "key Q", "click skip_button_id_yes",
        "click loading_button_id_start");
    float x = rabbit(play)._x;
    // A touch in the arrow strip leaves x unchanged, while DPAD_LEFT still moves the rabbit.
    play.steps("touch 40 440", "wait 300");
    assertEquals(x, rabbit(play)._x, 0);
    play.steps("hold DPAD_LEFT", "wait 100");
    assertTrue(rabbit(play)._x < x);
  }

  @Test
  public void stompKnockbackFallVictoryAndDefeatPlayTheirSoundsAndTheFirstThreeVibrate() {
    Play play = level(2);
    GameLogic logic = field(play.top(), "_game_logic");
    ShadowSoundPool sounds = shadowOf((android.media.SoundPool) field(field(play.top(), "_game_output"), "_sound_pool"));
    org.robolectric.shadows.ShadowVibrator vibrator = shadowOf(app().getSystemService(Vibrator.class));
    // Each row holds a setup action, the event, the sound it must play and the vibration length in
    // ms, where 0 means no vibration; the setup is JUMP before the squish and IDLE otherwise.
    int[][] events = {
        {GameLogic.ACTION_JUMP, GameLogic.ACTION_BOP_SQUISH, R.raw.quick_small_fart_soundbible, 20},
        {GameLogic.ACTION_IDLE, GameLogic.ACTION_KNOCKBACK_RIGHT, R.raw.right_hook_soundbible, 20},
        {GameLogic.ACTION_IDLE, GameLogic.ACTION_FALL, R.raw.goat_bah_soundbible, 100},
        {GameLogic.ACTION_IDLE, GameLogic.ACTION_VICTORY, R.raw.ta_da_soundbible, 0},
        {GameLogic.ACTION_IDLE, GameLogic.ACTION_DEFEAT, R.raw.zombie_in_pain_soundbible, 0},
    };
    for (int[] event : events) {
      // reset() comes first in every row, and 200 ms pass after each check before the next row.
      logic.reset();
      logic.handleAction(event[0]);
      logic.handleAction(event[1]);
      assertTrue(sounds.wasResourcePlayed(event[2]));
      assertEquals(event[3] > 0, vibrator.isVibrating());
      if (event[3] > 0) {
        assertEquals(event[3], vibrator.getMilliseconds());
      }
      play.pass(200);
    }
  }

  static float[] positions(Play play) {
    // Two floats per sprite, in the map's iteration order, so the comparison after recreation also
    // relies on the map keeping that order.
    Map<String, Sprite> sprites = field(field(play.top(), "_sprite_world"), "_serialize_sprites");
    float[] positions = new float[sprites.size() * 2];
    int i = 0;
    for (Sprite sprite : sprites.values()) {
      positions[i++] = sprite._x;
      positions[i++] = sprite._y;
    }
    return positions;
  }

  @Test
  public void recreationKeepsTheRabbitAndTheEnemiesWhereTheyWereAlsoWhileLoading() throws Exception {
    // The loader restores the state off the main thread, where a window with an action bar throws.
    ActivityInfo info = app().getPackageManager().getActivityInfo(new ComponentName(app(), GameActivity.class), 0);
    info.theme = android.R.style.Theme_Holo;
    shadowOf(app().getPackageManager()).addOrUpdateActivity(info);
    // The rabbit is moved past x 200 and left to settle before the positions are taken.
    Play play = level(3);
    play.steps("hold DPAD_RIGHT", "wait 600", "release DPAD_RIGHT", "wait 300");
    float[] before = positions(play);
    assertTrue(rabbit(play)._x > 200);
    // The first recreate brings back the loading dialog, and recreating again while it is still up
    // must restore the same positions once start is clicked.
    play.step("recreate");
    assertNotNull(play.dialog());
    play.step("recreate");
    assertNotNull(play.dialog());
    play.step("click loading_button_id_start");
    assertEquals(java.util.Arrays.toString(before), java.util.Arrays.toString(positions(play)));
  }

  @Test
  public void immersiveScreensGoFullScreenOnResumeAndAgainAfterTheBarsShow() {
    Play play = menu().step("click splash_button_id_new_game");
    View content = play.top().findViewById(android.R.id.content);
    // 7686 is the flag set the screen must carry after resume; after the bars are shown (0) it
    // stays 0 at 500 ms and is set again by 1100 ms.
    assertEquals(7686, content.getSystemUiVisibility());
    content.setSystemUiVisibility(0);
    content.dispatchSystemUiVisibilityChanged(0);
    play.step("wait 500");
    assertEquals(0, content.getSystemUiVisibility());
    play.step("wait 600");
    assertEquals(7686, content.getSystemUiVisibility());
  }
}
