/*
 * Checks the Health bar through gloom(), which registers a hit and reports whether health is left,
 * and apply(ms), which lets time pass, reading _health and _gloom directly. Each hit costs 0.2001,
 * so four hits leave about 0.1996 and the fifth clamps the bar to 0 and returns false.
 */
package com.elravik.android.unique_rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HealthTest {
  private final Health _health = new Health(JobsTest.app(), false);

  @Test
  public void fiveHitsUseItUpAndHitsWhileTheGloomFadesCostNothing() {
    assertTrue(_health.gloom());
    // A second hit while the first gloom lasts costs nothing; 499 ms later the gloom is still
    // above zero, so each 500 ms step below lets it fade before the next hit.
    assertTrue(_health.gloom());
    assertEquals(0.7999f, _health._health, 1e-4f);
    _health.apply(499);
    assertTrue(_health._gloom > 0);
    for (int hit = 2; hit <= 4; hit++) {
      _health.apply(500);
      assertTrue(_health.gloom());
    }
    _health.apply(500);
    assertFalse(_health.gloom());
    assertEquals(0, _health._health, 0);
    _health.apply(100000);
    assertEquals(0, _health._health, 0);
  }

  @Test
  public void healingWaitsForTheGloomAndStopsAtAFullBar() {
    _health.gloom();
    _health.apply(400);
    // Nothing heals during the gloom; 3000 ms after it add 0.1, and a long wait stops at a full
    // bar of 1.
    assertEquals(0.7999f, _health._health, 1e-4f);
    _health.apply(100);
    _health.apply(3000);
    assertEquals(0.8999f, _health._health, 1e-4f);
    _health.apply(100000);
    assertEquals(1, _health._health, 0);
  }

  @Test
  public void easyModeFadesTheGloomSlowerAndHealsFaster() {
    _health.setEasyMode(true);
    _health.gloom();
    _health.apply(500);
    // In easy mode 500 ms leave 0.15 gloom, 2000 ms clear it, and 750 ms then heal 0.1.
    assertEquals(0.15f, _health._gloom, 1e-3f);
    _health.apply(1500);
    assertEquals(0, _health._gloom, 0);
    _health.apply(750);
    assertEquals(0.8999f, _health._health, 1e-4f);
  }

  @Test
  public void bossBarsIgnoreEasyModeAndNeverHeal() {
    // A boss bar fades its gloom at the normal rate even in easy mode and never heals.
    Health boss = new Health(JobsTest.app(), true);
    boss.setEasyMode(true);
    boss.gloom();
    boss.apply(500);
    assertEquals(0, boss._gloom, 0);
    boss.apply(100000);
    assertEquals(0.7999f, boss._health, 1e-4f);
  }
}
