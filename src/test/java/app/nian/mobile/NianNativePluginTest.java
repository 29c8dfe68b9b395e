/*
 * Checks each NianNative method through the same bridge path that the page uses. Before every test
 * a fresh MainActivity is launched with the fake keystore and WebView, and after it the activity
 * is paused, stopped and destroyed. Each test calls one method through Page, then checks the JSON
 * reply and its side effects: window flags, the nian_watch preferences, and the service and
 * activity starts that Robolectric recorded.
 */
package app.nian.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;

import app.nian.stubs.KeyStoreStub;
import app.nian.stubs.Page;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class NianNativePluginTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * This is the same preferences file that holds the watch config and the message count, read
     * here to check what the plugin wrote.
     */
    private final SharedPreferences watch = context.getSharedPreferences("nian_watch", 0);
    private ActivityController<MainActivity> app;
    private Page page;

    @Before
    public void launch() {
        KeyStoreStub.install();
        Page.installWebView();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        page = new Page(app.get());
    }

    @After
    public void close() {
        app.pause().stop().destroy();
    }

    /**
     * Returns one field of the reply's data object as text; org.json turns a boolean into "true"
     * or "false". An error reply has no data object, so the call throws.
     */
    private String data(String method, String options, String field) throws Exception {
        return page.call(method, options).getJSONObject("data").getString(field);
    }

    private static boolean secure(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    /**
     * A notification and a count of 3 are planted first so that resume has something to clear.
     */
    @Test
    public void startRegistersPluginAndResumeClearsMessages() {
        assertNotNull(app.get().getBridge().getPlugin("NianNative"));
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        nm.notify(WatchService.PUSH_ID, new Notification());
        watch.edit().putInt("count", 3).apply();
        app.pause();
        assertFalse(MainActivity.foreground);
        app.resume();
        assertTrue(MainActivity.foreground);
        assertNull(shadowOf(nm).getNotification(WatchService.PUSH_ID));
        assertEquals(0, watch.getInt("count", -1));
    }

    @Test
    public void getKeyIsStableAndRejectsATamperedBlob() throws Exception {
        String key = data("getKey", "{}", "key");
        // 43 matches 32 bytes in Base64 with no padding: 32 bytes make 44 characters, the last
        // being a single '=' pad.
        assertEquals(43, key.length());
        assertEquals(key, data("getKey", "{}", "key"));
        // commit is used rather than apply, so the stored blob is already replaced when getKey
        // runs. A blob the app never wrote must give the error reply instead of a key.
        context.getSharedPreferences("nian_vault", 0).edit()
                .putString("k", Base64.encodeToString(new byte[60], Base64.NO_WRAP)).commit();
        JSONObject reply = page.call("getKey", "{}");
        assertEquals("keystore unavailable", reply.getJSONObject("error").getString("message"));
    }

    @Test
    public void startWatchStoresConfigAndStartsService() throws Exception {
        assertTrue(page.call("startWatch", "{\"server\":\"https://s.test\",\"token\":\"t\"}").getBoolean("success"));
        assertEquals("https://s.test", watch.getString("server", null));
        assertEquals("t", watch.getString("token", null));
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(WatchService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void startWatchRejectsBadConfig() throws Exception {
        // One option set lacks the token and the other uses http. Both must fail before anything
        // is saved or started, which the two checks after the loop confirm.
        for (String options : new String[] {"{\"server\":\"https://s.test\"}", "{\"server\":\"http://s.test\",\"token\":\"t\"}"}) {
            assertEquals("bad config", page.call("startWatch", options).getJSONObject("error").getString("message"));
        }
        assertNull(shadowOf(context).getNextStartedService());
        assertFalse(WatchService.configured(context));
    }

    @Test
    public void stopWatchClearsConfigAndStopsService() throws Exception {
        // configure stores the config directly, so stopWatch has something to clear without a
        // service being started first.
        WatchService.configure(context, "https://s.test", "t");
        assertTrue(page.call("stopWatch", "{}").getBoolean("success"));
        assertFalse(WatchService.configured(context));
        assertNull(watch.getString("server", null));
        assertEquals(WatchService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void setSecureTogglesFlagAndLoadReappliesIt() throws Exception {
        page.call("setSecure", "{\"on\":true}");
        assertTrue(secure(app.get()));
        // A second activity built while the setting is on must come up secure too, showing that
        // the setting outlives the window that set it. It is closed before the setting is turned
        // off, so only the first window is checked at the end.
        ActivityController<MainActivity> relaunch = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(secure(relaunch.get()));
        relaunch.pause().stop().destroy();
        page.call("setSecure", "{\"on\":false}");
        assertFalse(secure(app.get()));
    }

    @Test
    public void batteryOptimizedFollowsPowerManager() throws Exception {
        // Robolectric's PowerManager reports by default that the package is not exempt from
        // battery optimizations, so optimized reads "true" until the shadow is changed.
        assertEquals("true", data("batteryOptimized", "{}", "optimized"));
        shadowOf(context.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(context.getPackageName(), true);
        assertEquals("false", data("batteryOptimized", "{}", "optimized"));
    }

    @Test
    public void openBatterySettingsRequestsThisPackage() throws Exception {
        page.call("openBatterySettings", "{}");
        Intent started = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.getAction());
        // The data URI must name this app's own package and no other.
        assertEquals("package:app.nian.mobile", started.getDataString());
    }

    @Test
    public void deviceNameDoesNotDoubleTheMaker() throws Exception {
        // Trace: maker "ABC" with model "Abc 5" gives just "Abc 5", because the model already
        // starts with the maker, ignoring case. Model "Z9" gives "ABC Z9", and an empty maker
        // gives plain "Z9".
        ShadowBuild.setManufacturer("ABC");
        ShadowBuild.setModel("Abc 5");
        assertEquals("Abc 5", data("deviceName", "{}", "name"));
        ShadowBuild.setModel("Z9");
        assertEquals("ABC Z9", data("deviceName", "{}", "name"));
        ShadowBuild.setManufacturer("");
        assertEquals("Z9", data("deviceName", "{}", "name"));
    }
}
