/*
 * Robolectric checks of two screens. A CinematicActivity started on a level with no cinematic
 * fails in create() with a message naming the level. SettingsActivity's boolean settings read
 * their defaults until overwritten and can be reset, while the max level is not stored under the
 * default preferences' max_level key.
 */
package com.elravik.android.unique_rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  @Test
  public void aLevelWithoutACinematicThrowsAtStart() {
    try {
      // The intent from getResultIntent is pointed at CinematicActivity, so create() runs that
      // screen's start-up on level 2.
      Robolectric.buildActivity(CinematicActivity.class,
          UniqueRabbit.getResultIntent(2, true).setClass(JobsTest.app(), CinematicActivity.class)).create();
      fail();
    } catch (RuntimeException expected) {
      assertEquals("Missing sequence id for level 2", expected.getMessage());
    }
  }

  @Test
  public void settingsDefaultToTheirBoolResourcesAndTheMaxLevelIsKeptApart() {
    Context app = JobsTest.app();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    assertTrue(SettingsActivity.getBoolean(app, SettingsActivity.KEY_SOUND));
    assertFalse(SettingsActivity.getBoolean(app, SettingsActivity.KEY_EZ));
    prefs.edit().putBoolean(SettingsActivity.KEY_SOUND, false).commit();
    assertFalse(SettingsActivity.getBoolean(app, SettingsActivity.KEY_SOUND));
    // Reading the prefs directly with a false fallback shows that the reset stored true rather
    // than only removing the value.
    SettingsActivity.resetToDefaultValue(app, SettingsActivity.KEY_SOUND);
    assertTrue(prefs.getBoolean(SettingsActivity.KEY_SOUND, false));

    // With nothing stored, the max level starts at 1.
    assertEquals(1, SettingsActivity.getMaxLevel(app));
    SettingsActivity.setMaxLevel(app, 7);
    assertEquals(7, SettingsActivity.getMaxLevel(app));
    // The 7 was kept, yet the default preferences hold no max_level entry.
    assertFalse(prefs.contains("max_level"));
  }
}
