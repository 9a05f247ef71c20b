/*
 * Keeps two flags in private preferences: the activity sets granted when the startup permission
 * request succeeds, the page calls isPending to learn of a grant it has not yet acted on, and then
 * calls finish to mark it handled.
 */
package ru.fenvibex.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Reports a startup push permission grant to the web layer until it is marked handled. */
@CapacitorPlugin(name = "StartupPushPermission")
public class StartupPushPermission extends Plugin {
  private static final String GRANTED = "granted";
  private static final String HANDLED = "handled";

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences("kotlio_startup_push", Context.MODE_PRIVATE);
  }

  static void recordGrant(Context context) {
    preferences(context).edit().putBoolean(GRANTED, true).apply();
  }

  @PluginMethod
  public void isPending(PluginCall call) {
    JSObject result = new JSObject();
    SharedPreferences preferences = preferences(getContext());
    // Pending is true only while granted is set and handled is not, and once finish has run it
    // stays false.
    result.put(
        "pending", preferences.getBoolean(GRANTED, false) && !preferences.getBoolean(HANDLED, false));
    call.resolve(result);
  }

  @PluginMethod
  public void finish(PluginCall call) {
    preferences(getContext()).edit().putBoolean(HANDLED, true).apply();
    call.resolve();
  }
}
