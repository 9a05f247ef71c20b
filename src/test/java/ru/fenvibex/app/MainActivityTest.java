/*
 * Boots MainActivity under Robolectric and checks what it does from the outside. This covers the
 * first page it loads, the notification channel and permission request, and the orientation lock.
 * It also covers VIEW links, back presses, permission answers, the StartupPushPermission plugin
 * and cookie flushes. Results are read from the WebView's shadow, such as the last loaded URL, the
 * last evaluated script and goBack counts. installWebView runs before each test; it sets the
 * current WebView package and zeroes the static flush counter that the cookie shadow shares across
 * tests.
 */
package ru.fenvibex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import com.getcapacitor.MessageHandler;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Runs MainActivity with the real Capacitor bridge; the shadows below stand in for the device. */
@RunWith(RobolectricTestRunner.class)
@Config(
    shadows = {MainActivityTest.DeviceServiceWorkers.class, MainActivityTest.DeviceCookies.class})
public class MainActivityTest {
  // The start page expected when no link comes in, and the portal entry pushed into history by the
  // back tests.
  private static final String HOME = "https://portal.example";

  /** The device's service worker controller, which Robolectric lacks; it does nothing. */
  @Implements(ServiceWorkerController.class)
  public static class DeviceServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // Each call builds a new controller that reports null settings and ignores any client it is
      // given.
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** The device's cookie store, counting its flushes. */
  @Implements(CookieManager.class)
  public static class DeviceCookies {
    /**
     * Static, so it outlives any one activity; installWebView zeroes it before every test.
     */
    static int flushes;
    /**
     * One instance is returned to every caller, so flushes from anywhere in the activity land in
     * the same counter.
     */
    private static final CookieManager COOKIES =
        new RoboCookieManager() {
          @Override
          public void flush() {
            flushes++;
          }
        };

    @Implementation
    protected static CookieManager getInstance() {
      return COOKIES;
    }
  }

  @Before
  public void installWebView() {
    // Code that asks for the current WebView package gets this one and its version name.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    DeviceCookies.flushes = 0;
  }

  private static ActivityController<MainActivity> start(Intent intent) {
    // setup() drives the activity through create, start and resume; a null intent means a launch
    // without a link.
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  private static ShadowWebView webView(MainActivity activity) {
    // The bridge's own WebView, whose shadow records loads, evaluated scripts, history and goBack
    // calls.
    return shadowOf(activity.getBridge().getWebView());
  }

  @Test
  public void startOpensThePortalAsksForNotificationsAndLocksPhonesToPortrait() {
    MainActivity activity = start(null).get();

    assertEquals(HOME, webView(activity).getLastLoadedUrl());
    NotificationManager notifications = activity.getSystemService(NotificationManager.class);
    assertEquals(
        "Notifications",
        notifications.getNotificationChannel(MainActivity.NOTIFICATION_CHANNEL_ID).getName());
    assertEquals(
        Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // The default test configuration is a phone-sized screen, so the activity locks to portrait.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
  }

  @Test
  @Config(qualifiers = "sw600dp")
  public void startOnATabletLeavesTheOrientationFree() {
    assertEquals(
        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, start(null).get().getRequestedOrientation());
    // The boundary is at 600: 599 locks and 600 does not, and 0 does not lock either.
    assertFalse(MainActivity.shouldLockPortrait(0));
    assertTrue(MainActivity.shouldLockPortrait(599));
    assertFalse(MainActivity.shouldLockPortrait(600));
  }

  @Test
  public void allowedLinksOpenAtStartAndLaterWhileOthersAreIgnored() {
    // A link present at launch is loaded in place of HOME, with its query kept.
    ActivityController<MainActivity> controller =
        start(view("https://portal.example/join/abc?x=1"));
    ShadowWebView webView = webView(controller.get());
    assertEquals("https://portal.example/join/abc?x=1", webView.getLastLoadedUrl());

    // A link arriving at a running activity is normalised the same way: the host is lowercased,
    // :443 is dropped and the trailing slash is kept.
    controller.newIntent(view("https://PORTAL.example:443/payments/fail/"));
    assertEquals("https://portal.example/payments/fail/", webView.getLastLoadedUrl());

    // Neither the disallowed path nor a SEND intent (even with an allowed link) loads anything, so
    // the last URL stays the payments page.
    controller.newIntent(view("https://portal.example/admin"));
    controller.newIntent(
        new Intent(Intent.ACTION_SEND, Uri.parse("https://portal.example/join/other")));
    assertEquals("https://portal.example/payments/fail/", webView.getLastLoadedUrl());
  }

  private static Intent view(String link) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
  }

  @Test
  public void backOffThePortalGoesBackInTheWebViewWithoutAskingThePage() {
    MainActivity activity = start(null).get();
    ShadowWebView webView = webView(activity);
    // The top entry is on another host, so back goes straight to the WebView's history and no
    // script is sent.
    webView.pushEntryToHistory(HOME);
    webView.pushEntryToHistory("https://pay.example/checkout");

    activity.getOnBackPressedDispatcher().onBackPressed();

    assertEquals(1, webView.getGoBackInvocations());
    assertNull(webView.getLastEvaluatedJavascript());
  }

  @Test
  public void backOnThePortalAsksThePageThenExitsOnASecondUnclaimedPress() {
    MainActivity activity = start(null).get();
    ShadowWebView webView = webView(activity);
    // The top entry is on the portal host, so back first asks the page through a script.
    webView.pushEntryToHistory(HOME);
    webView.pushEntryToHistory(HOME + "/join/abc");

    // "true" means the page handled back itself: there is no goBack and no toast.
    pressBackAndAnswer(activity, "true");
    assertTrue(webView.getLastEvaluatedJavascript().contains("window.kotlioNativeBack()===true"));
    assertEquals(0, webView.getGoBackInvocations());
    assertNull(ShadowToast.getLatestToast());

    // The first unclaimed press only shows the hint toast; the next unclaimed one ("null" also
    // counts as unclaimed) finishes the activity.
    pressBackAndAnswer(activity, "false");
    assertEquals(
        activity.getString(R.string.back_again_to_exit), ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());

    pressBackAndAnswer(activity, "null");
    assertTrue(activity.isFinishing());
  }

  private static void pressBackAndAnswer(MainActivity activity, String answer) {
    activity.getOnBackPressedDispatcher().onBackPressed();
    // The shadow stores the callback without running any script, so the test answers with the JSON
    // text that evaluateJavascript would deliver.
    webView(activity).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
  }

  @Test
  public void permissionAnswerRecordsAGrantAndAlwaysTellsThePage() {
    MainActivity activity = start(null).get();
    // The event script the page receives after every answer to request code 1001, whatever the
    // outcome.
    String told = "window.Capacitor.triggerEvent(\"kotlio-startup-push-permission\", \"window\")";

    // Request code 1002 is ignored: nothing new is evaluated and no grant is stored.
    assertEquals("before", answer(activity, 1002, PackageManager.PERMISSION_GRANTED));
    assertFalse(granted(activity));
    assertEquals(told, answer(activity, 1001, PackageManager.PERMISSION_DENIED));
    // An empty result array, as from a cancelled request, still tells the page but records
    // nothing.
    assertEquals(told, answer(activity, 1001));
    assertFalse(granted(activity));
    assertEquals(told, answer(activity, 1001, PackageManager.PERMISSION_GRANTED));
    assertTrue(granted(activity));
  }

  /** Answers a notification permission request; returns the last script that the page was sent. */
  private static String answer(MainActivity activity, int requestCode, int... results) {
    // Sets a marker script, so an answer that sends nothing leaves "before" as the last evaluated
    // script.
    activity.getBridge().getWebView().evaluateJavascript("before", null);
    activity.onRequestPermissionsResult(
        requestCode, new String[] {Manifest.permission.POST_NOTIFICATIONS}, results);
    // Runs work the activity posted to the main thread, such as the event script.
    shadowOf(Looper.getMainLooper()).idle();
    return webView(activity).getLastEvaluatedJavascript();
  }

  private static boolean granted(MainActivity activity) {
    // The grant is stored in the kotlio_startup_push preferences under "granted", defaulting to
    // false.
    return activity
        .getSharedPreferences("kotlio_startup_push", Context.MODE_PRIVATE)
        .getBoolean("granted", false);
  }

  @Test
  public void pluginReportsAGrantAsPendingUntilThePageFinishesIt() throws Exception {
    MainActivity activity = start(null).get();

    assertTrue(callPlugin(activity, "isPending").contains("\"pending\":false"));
    answer(activity, 1001, PackageManager.PERMISSION_GRANTED);
    // A stored grant reads as pending until the page calls finish, which clears it.
    assertTrue(callPlugin(activity, "isPending").contains("\"pending\":true"));
    callPlugin(activity, "finish");
    assertTrue(callPlugin(activity, "isPending").contains("\"pending\":false"));
  }

  /** Posts a call as the page does, and returns the script that carries the answer back. */
  private static String callPlugin(MainActivity activity, String method) throws Exception {
    ((MessageHandler) webView(activity).getJavascriptInterface("androidBridge"))
        .postMessage(
            "{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\"StartupPushPermission\","
                + "\"methodName\":\""
                + method
                + "\",\"options\":{}}");
    // Bridge.execute queues this task on the thread that runs plugin calls, so the latch opens
    // only after the call posted above has run.
    CountDownLatch pluginThreadDone = new CountDownLatch(1);
    activity.getBridge().execute(pluginThreadDone::countDown);
    assertTrue(pluginThreadDone.await(10, TimeUnit.SECONDS));
    // The plugin's reply is posted back to the main thread as a script, so the looper is idled
    // before reading it.
    shadowOf(Looper.getMainLooper()).idle();
    return webView(activity).getLastEvaluatedJavascript();
  }

  @Test
  public void cookiesAreFlushedOnPauseStopAndDestroy() {
    ActivityController<MainActivity> controller = start(null);

    // Each of pause, stop and destroy flushes cookies exactly once, so the count rises by one per
    // step.
    controller.pause();
    assertEquals(1, DeviceCookies.flushes);
    controller.stop();
    assertEquals(2, DeviceCookies.flushes);
    controller.destroy();
    assertEquals(3, DeviceCookies.flushes);
  }
}
