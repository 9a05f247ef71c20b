/*
 * Feeds press times in milliseconds to one DoubleBackExit. A second press 2000 ms after the first
 * exits, but 2001 ms only re-arms, and the press after an exit always re-arms.
 */
package ru.fenvibex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DoubleBackExitTest {
  @Test
  public void secondPressWithinTwoSecondsExitsAndEveryExitStartsOver() {
    DoubleBackExit exit = new DoubleBackExit();

    assertFalse(exit.shouldExit(0));
    assertTrue(exit.shouldExit(2000));
    assertFalse(exit.shouldExit(2001));
    assertFalse(exit.shouldExit(4002));
    assertTrue(exit.shouldExit(4003));
  }
}
