/*
 * Exposes native services to the web layer as the NianNative plugin: the Keystore-wrapped data key
 * from Vault, starting and stopping WatchService with its stored server and token, a persisted
 * screen-capture block, the battery-optimization status and its settings screen, and a readable
 * device name. Methods answer through the PluginCall with resolve or reject, and setSecure answers
 * from the UI thread after it changes the window.
 */
package app.nian.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NianNative")
public class NianNativePlugin extends Plugin {

    // Returns the 256-bit data key, base64url-encoded.
    @PluginMethod
    public void getKey(PluginCall call) {
        // Any failure from the keystore or the stored wrapped key, including a GCM tag mismatch,
        // reaches the caller as a rejection rather than a crash.
        try {
            JSObject ret = new JSObject();
            ret.put("key", Vault.dataKey(getContext()));
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("keystore unavailable", e);
        }
    }

    @PluginMethod
    public void startWatch(PluginCall call) {
        String server = call.getString("server");
        String token = call.getString("token");
        // Only https servers are accepted, because WatchService rewrites the leading http to ws,
        // so an https base becomes a wss endpoint.
        if (server == null || token == null || !server.startsWith("https://")) {
            call.reject("bad config");
            return;
        }
        // The config must be written before the service starts, because onStartCommand stops the
        // service when no token is stored.
        WatchService.configure(getContext(), server, token);
        ContextCompat.startForegroundService(getContext(), new Intent(getContext(), WatchService.class));
        call.resolve();
    }

    @PluginMethod
    public void stopWatch(PluginCall call) {
        // Clearing the config first means a sticky restart of the service finds no token and stops
        // itself.
        WatchService.configure(getContext(), null, null);
        getContext().stopService(new Intent(getContext(), WatchService.class));
        call.resolve();
    }

    // FLAG_SECURE toggle (blocks screenshots and screen capture).
    @PluginMethod
    public void setSecure(final PluginCall call) {
        // A missing or null on value becomes false.
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        getActivity().runOnUiThread(() -> {
            if (on) getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
            else getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
            // Persist so load() can re-apply it after a relaunch.
            getContext().getSharedPreferences("nian_ui", Context.MODE_PRIVATE)
                    .edit().putBoolean("secure", on).apply();
            call.resolve();
        });
    }

    @Override
    public void load() {
        // Re-apply the persisted FLAG_SECURE choice.
        if (getContext().getSharedPreferences("nian_ui", Context.MODE_PRIVATE).getBoolean("secure", false)) {
            getActivity().runOnUiThread(() ->
                getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE));
        }
    }

    @PluginMethod
    public void batteryOptimized(PluginCall call) {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // A null PowerManager is reported as not optimized.
        boolean optimized = pm != null && !pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
        JSObject ret = new JSObject();
        ret.put("optimized", optimized);
        call.resolve(ret);
    }

    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getContext().getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    @PluginMethod
    public void deviceName(PluginCall call) {
        JSObject ret = new JSObject();
        String model = Build.MODEL == null ? "Android" : Build.MODEL;
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        // This avoids repeating the maker when the model already begins with it. Maker X with
        // model X 10 gives X 10, and model 10 also gives X 10. When the maker is empty, trim drops
        // the leading space.
        ret.put("name", model.toLowerCase().startsWith(maker.toLowerCase()) ? model : (maker + " " + model).trim());
        call.resolve(ret);
    }
}
