/*
 * Hosts the Capacitor web app: on creation it opens a qualifying view link, locks phones to
 * portrait, sets up a notification channel and asks for notification permission. The permission
 * answer is recorded through StartupPushPermission and announced to the page as a window event.
 * Back presses first unwind off-host WebView history, then ask the page's kotlioNativeBack hook,
 * and fall through to the two-tap exit only when the page does not claim the press. Cookies are
 * flushed on pause, stop and destroy so they reach persistent storage.
 */
package ru.fenvibex.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  static final String NOTIFICATION_CHANNEL_ID = "kotlio_default";

  // If kotlioNativeBack does not report handling the back press, close through two-tap.
  private static final String ASK_CLIENT =
      "(function(){return typeof window.kotlioNativeBack==='function'"
          + "&&window.kotlioNativeBack()===true;})()";
  private static final int STARTUP_PUSH_PERMISSION_REQUEST = 1001;

  private final DoubleBackExit doubleBack = new DoubleBackExit();
  private Toast hint;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The plugin is registered before super.onCreate, because the bridge is built there and picks
    // up plugins registered beforehand.
    registerPlugin(StartupPushPermission.class);
    super.onCreate(savedInstanceState);
    // openLink needs the bridge WebView, which exists only after super.onCreate; without it the
    // link is ignored.
    openLink(getIntent());
    // Lock portrait only on narrow devices.
    lockPortraitOnPhones();
    createNotificationChannel();
    askNotificationPermission();

    getOnBackPressedDispatcher()
        .addCallback(
            this,
            new OnBackPressedCallback(true) {
              @Override
              public void handleOnBackPressed() {
                onSystemBack();
              }
            });
  }

  private static void saveCookies() {
    CookieManager.getInstance().flush();
  }

  @Override
  public void onPause() {
    super.onPause();
    saveCookies();
  }

  @Override
  public void onStop() {
    super.onStop();
    saveCookies();
  }

  @Override
  public void onDestroy() {
    saveCookies();
    super.onDestroy();
  }

  private void lockPortraitOnPhones() {
    if (shouldLockPortrait(getResources().getConfiguration().smallestScreenWidthDp)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }

  private void createNotificationChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager == null) {
      return;
    }
    manager.createNotificationChannel(
        new NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH));
  }

  private void askNotificationPermission() {
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions and existing
    // grants skip the request.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) {
      return;
    }
    ActivityCompat.requestPermissions(
        this, new String[] {Manifest.permission.POST_NOTIFICATIONS}, STARTUP_PUSH_PERMISSION_REQUEST);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Other request codes belong to other callers and are left to super.
    if (requestCode != STARTUP_PUSH_PERMISSION_REQUEST) {
      return;
    }
    // An empty result array, as when the request is interrupted, records nothing but still fires
    // the event below.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      StartupPushPermission.recordGrant(this);
    }
    if (getBridge() != null) {
      // The page is told after every answer to this request, granted or not, and can then ask
      // StartupPushPermission whether a grant is pending.
      getBridge().triggerWindowJSEvent("kotlio-startup-push-permission");
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Links that arrive while the activity is running are opened here.
    openLink(intent);
  }

  private void openLink(Intent intent) {
    // Only VIEW intents carry links, so launcher and other intents are ignored.
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
      return;
    }
    // AppLinks.target returns null for anything outside the allowed https paths, so such links
    // never reach the WebView.
    String target = AppLinks.target(intent.getDataString());
    if (target != null && getBridge() != null && getBridge().getWebView() != null) {
      getBridge().getWebView().loadUrl(target);
    }
  }

  private void onSystemBack() {
    // Without a bridge or WebView there is no page to ask, so the press goes straight to the
    // two-tap exit.
    WebView webView = getBridge() == null ? null : getBridge().getWebView();
    if (webView == null) {
      exitOrHint();
      return;
    }

    if (webView.canGoBack() && !isOwnPage(webView.getUrl())) {
      // Pages off the app host are unwound through the WebView history first.
      webView.goBack();
      return;
    }

    // The page hook runs asynchronously and its result arrives as a JSON string, so only the
    // literal true means the page handled the press; any other value counts toward exit.
    webView.evaluateJavascript(
        ASK_CLIENT,
        result -> {
          if (!"true".equals(result)) {
            exitOrHint();
          }
        });
  }

  private static boolean isOwnPage(String url) {
    // A missing URL or a URL without a host counts as the app's own page.
    if (url == null) {
      return true;
    }
    String host = Uri.parse(url).getHost();
    return host == null || AppLinks.HOST.equalsIgnoreCase(host);
  }

  private void exitOrHint() {
    // elapsedRealtime is monotonic, so wall-clock changes cannot shorten or stretch the two-second
    // window.
    if (doubleBack.shouldExit(SystemClock.elapsedRealtime())) {
      if (hint != null) {
        hint.cancel();
      }
      finish();
      return;
    }
    // The previous hint is cancelled so repeated presses show one toast instead of queuing
    // several.
    if (hint != null) {
      hint.cancel();
    }
    hint = Toast.makeText(this, R.string.back_again_to_exit, Toast.LENGTH_SHORT);
    hint.show();
  }

  static boolean shouldLockPortrait(int smallestScreenWidthDp) {
    // Zero or less means the width is unknown and nothing is locked; 599 locks portrait, while 600
    // and above do not.
    return smallestScreenWidthDp > 0 && smallestScreenWidthDp < 600;
  }
}
