/*
 * Checks a link string against scheme, host, port, user info and path rules, and returns a URL
 * rebuilt on the fixed host, or null when parsing or any check fails.
 */
package ru.fenvibex.app;

import java.net.URI;
import java.util.regex.Pattern;

/** Allowlisted App Links that are safe to open inside the Capacitor wrapper. */
final class AppLinks {
  static final String HOST = "portal.example";

  private static final Pattern PATH =
      Pattern.compile("^/(join/[^/]+|join-family/[^/]+|payments/(success|fail)/?)$");

  private AppLinks() {}

  static String target(String value) {
    if (value == null) {
      return null;
    }
    final URI uri;
    try {
      uri = new URI(value);
    } catch (Exception error) {
      return null;
    }
    if (!"https".equals(uri.getScheme())
        || !HOST.equalsIgnoreCase(uri.getHost())
        || uri.getUserInfo() != null) {
      return null;
    }

    int port = uri.getPort();
    if (port != -1 && port != 443) {
      return null;
    }

    String rawPath = uri.getRawPath();
    // Matching the raw, undecoded path keeps an encoded slash inside a single segment.
    if (rawPath == null || !PATH.matcher(rawPath).matches()) {
      return null;
    }

    String rawQuery = uri.getRawQuery();
    return "https://" + HOST + rawPath + (rawQuery == null ? "" : "?" + rawQuery);
  }
}
