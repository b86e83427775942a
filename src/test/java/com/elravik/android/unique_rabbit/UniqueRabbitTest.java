/*
 * Plays the app through the Play harness. The first screen shows five labelled buttons, and New
 * game opens the cinematic for level 1.
 */
package com.elravik.android.unique_rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UniqueRabbitTest {
  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void menuShowsFiveButtonsAndNewGamePlaysTheIntroOfLevel1() {
    // quiet turns printing off, and start launches UniqueRabbit and waits for its background
    // loading.
    Play play = new Play().quiet().start();
    Activity menu = play.top();
    assertEquals("New game", text(menu, R.id.splash_button_id_new_game));
    assertEquals("Continue", text(menu, R.id.splash_button_id_continue));
    assertEquals("Random", text(menu, R.id.splash_button_id_random));
    assertEquals("Settings", text(menu, R.id.splash_button_id_settings));
    assertEquals("About", text(menu, R.id.splash_button_id_about));

    // step clicks the view by its id name and then settles, which makes the activity the click
    // launched the new top screen.
    play.step("click splash_button_id_new_game");
    assertTrue(play.top() instanceof CinematicActivity);
    assertEquals(1, UniqueRabbit.getLevel(play.top().getIntent()));
  }
}
