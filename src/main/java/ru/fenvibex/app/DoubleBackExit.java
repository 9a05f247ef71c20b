/*
 * Reports exit when a second press comes within two seconds of the first, and an exit resets the
 * pair.
 */
package ru.fenvibex.app;

/** Two-tap exit state used by MainActivity. */
final class DoubleBackExit {
  static final long WINDOW_MS = 2000L;

  private long lastPress = Long.MIN_VALUE;

  boolean shouldExit(long nowMs) {
    boolean exit = lastPress != Long.MIN_VALUE && nowMs - lastPress <= WINDOW_MS;
    lastPress = exit ? Long.MIN_VALUE : nowMs;
    return exit;
  }
}
