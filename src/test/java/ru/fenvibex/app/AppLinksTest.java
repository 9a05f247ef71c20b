/*
 * Checks that AppLinks.target rebuilds an allowed incoming link as a plain https URL on
 * portal.example, or returns null. The path must be /join or /join-family followed by one
 * non-empty segment, or a listed /payments page. Any other scheme, host, port or path gives null,
 * as do user info and a raw space.
 */
package ru.fenvibex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AppLinksTest {
  @Test
  public void onlyHttpsLinksToAllowedPortalPathsAreRebuiltOnTheFixedHost() {
    // The host is lowercased, the default port 443 and the fragment are dropped, and the query is
    // kept exactly as sent.
    assertEquals(
        "https://portal.example/join/abc?x=1&y=%20",
        AppLinks.target("https://Portal.Example:443/join/abc?x=1&y=%20#top"));
    assertEquals(
        "https://portal.example/join-family/f1",
        AppLinks.target("https://portal.example/join-family/f1"));
    assertEquals(
        "https://portal.example/payments/success",
        AppLinks.target("https://portal.example/payments/success"));
    // An encoded slash stays inside its one segment; it does not stand for a separator.
    assertEquals(
        "https://portal.example/join/a%2Fb", AppLinks.target("https://portal.example/join/a%2Fb"));
    // Here the encoded slash makes "join%2Fabc" a single unknown first segment, so it matches no
    // allowed path.
    assertNull(AppLinks.target("https://portal.example/join%2Fabc"));

    assertNull(AppLinks.target(null));
    assertNull(AppLinks.target("https://portal.example/join/a b"));
    assertNull(AppLinks.target("http://portal.example/join/abc"));
    assertNull(AppLinks.target("https://portal.example.evil/join/abc"));
    assertNull(AppLinks.target("https://user@portal.example/join/abc"));
    assertNull(AppLinks.target("https://portal.example:8443/join/abc"));
    // /join needs exactly one segment after it: an empty one gives null, and so does a second one.
    assertNull(AppLinks.target("https://portal.example/join/"));
    assertNull(AppLinks.target("https://portal.example/join/a/b"));
    assertNull(AppLinks.target("https://portal.example/payments/done"));
  }
}
