/*
 * Posts a JSON call to the WebView's androidBridge interface, then polls the main looper until the
 * last evaluated script carries the same callbackId, and parses the reply out of it.
 */
package app.nian.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the web page, which is not part of this project: it calls the plugin the way the
 * page's JavaScript does, through the bridge's "androidBridge" interface on the activity's WebView,
 * and reads the bridge's reply from the last script it ran.
 */
public final class Page {
    private final ShadowWebView web;
    private int nextId;

    public Page(Activity activity) {
        web = shadowOf((WebView) activity.findViewById(com.getcapacitor.android.R.id.webview));
    }

    /** The installed WebView package whose version the bridge checks; set before the activity starts. */
    public static void installWebView() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(info);
    }

    /** Calls a NianNative method with JSON options and returns the bridge's reply. */
    public JSONObject call(String method, String options) throws Exception {
        String id = String.valueOf(++nextId);
        Object bridge = web.getJavascriptInterface("androidBridge");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, new JSONObject()
                .put("callbackId", id).put("pluginId", "NianNative").put("methodName", method)
                .put("options", new JSONObject(options)).toString());
        // The plugin runs on the bridge's own thread and replies through the main looper.
        idleUntil("a reply to " + method, () -> String.valueOf(web.getLastEvaluatedJavascript())
                .contains("\"callbackId\":\"" + id + "\""));
        String js = web.getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Runs the main looper, where other threads post their results, until done holds (10 s at most). */
    public static void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("no " + what);
    }
}
