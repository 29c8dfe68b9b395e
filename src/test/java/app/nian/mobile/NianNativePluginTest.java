package app.nian.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import app.nian.stubs.KeyStoreStub;
import app.nian.stubs.Page;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NianNativePluginTest {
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

    @Test
    public void startRegistersPluginAndResumeClearsMessages() {
        MainActivity activity = app.get();
        assertNotNull(activity.getBridge().getPlugin("NianNative"));
        assertTrue(MainActivity.foreground);
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        nm.notify(WatchService.PUSH_ID, new Notification());
        activity.getSharedPreferences("nian_watch", Context.MODE_PRIVATE).edit().putInt("count", 3).apply();
        app.pause();
        assertFalse(MainActivity.foreground);
        app.resume();
        assertEquals(0, shadowOf(nm).size());
        assertEquals(0, activity.getSharedPreferences("nian_watch", Context.MODE_PRIVATE).getInt("count", -1));
    }

    @Test
    public void getKeyReturnsTheSameKey() throws Exception {
        JSONObject first = page.call("getKey", "{}");
        String key = first.getJSONObject("data").getString("key");
        assertEquals(43, key.length());
        assertEquals(key, page.call("getKey", "{}").getJSONObject("data").getString("key"));
    }
}
