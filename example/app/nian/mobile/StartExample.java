/*
 * Walks one session through the real app end to end and prints what happened at each step. The
 * keystore and WebView fakes go in before the activity is built. Each plugin method is then called
 * through Page. The WatchService is started by hand from the intent that startWatch recorded, and
 * the fake server is driven through pause, push, resume, stop and destroy. Page.idleUntil is the
 * sync point throughout, because plugin replies and socket results reach the test thread only
 * through the main looper.
 */
package app.nian.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.WindowManager;

import app.nian.stubs.KeyStoreStub;
import app.nian.stubs.Page;
import app.nian.stubs.WatchServer;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: launches MainActivity under Robolectric with the stand-ins in stubs/ and plays the
 * page's part through the bridge, printing each reply and what followed. Run by the README's start
 * command; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        // installWebView must run before setup, as its own comment requires, and the
        // AndroidKeyStore provider must be registered before the first getKey.
        KeyStoreStub.install();
        Page.installWebView();
        // The server starts in its constructor and replaces the JVM trust-store properties, so it
        // exists before any connection is tried. Its token must equal the one passed to
        // startWatch, or the service gets a 401.
        WatchServer server = new WatchServer("example-token");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        Application context = RuntimeEnvironment.getApplication();
        Page page = new Page(activity);
        System.out.println("NianNative registered: " + (activity.getBridge().getPlugin("NianNative") != null));

        // getKey is called twice to show that the key is stable: both replies should carry the
        // same value.
        System.out.println("getKey -> " + page.call("getKey", "{}"));
        System.out.println("getKey -> " + page.call("getKey", "{}"));
        System.out.println("deviceName -> " + page.call("deviceName", "{}"));
        System.out.println("batteryOptimized -> " + page.call("batteryOptimized", "{}"));
        for (boolean on : new boolean[] {true, false}) {
            System.out.println("setSecure " + on + " -> " + page.call("setSecure", "{\"on\":" + on + "}"));
            // The flags are read back from the window, because the reply alone doesn't show
            // whether FLAG_SECURE really changed.
            int flags = activity.getWindow().getAttributes().flags;
            System.out.println("  FLAG_SECURE set: " + ((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0));
        }
        System.out.println("openBatterySettings -> " + page.call("openBatterySettings", "{}"));
        // Robolectric only records the settings request instead of opening anything, so the next
        // started activity is that intent.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        System.out.println("  started: " + settings.getAction() + " " + settings.getData());

        // An http server is refused as bad config, so this call is expected to fail and start
        // nothing.
        System.out.println("startWatch http -> " + page.call("startWatch",
                "{\"server\":\"http://localhost\",\"token\":\"example-token\"}"));
        System.out.println("startWatch " + server.url() + " -> " + page.call("startWatch",
                "{\"server\":\"" + server.url() + "\",\"token\":\"example-token\"}"));
        // As Android would, the service that startWatch asked for is started.
        Intent start = shadowOf(context).getNextStartedService();
        // The service is built from the recorded intent, and startCommand runs onStartCommand;
        // without these two steps no socket would ever open.
        ServiceController<WatchService> service = Robolectric.buildService(WatchService.class, start).create();
        service.startCommand(0, 1);
        Page.idleUntil("connection", () -> server.openSockets() == 1);
        // The first recorded request is the upgrade that the dispatcher accepted, so its headers
        // show what the service sent.
        RecordedRequest hello = server.server.takeRequest();
        System.out.println("  service connected to " + hello.getPath() + " with Authorization: "
                + hello.getHeader("Authorization") + ", protocol " + hello.getHeader("Sec-WebSocket-Protocol"));

        // Pausing clears MainActivity.foreground. The pushes must come after this, because the
        // service shows no notification while the app is in front.
        app.pause();
        System.out.println("app in background, the server pushes two messages");
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        SharedPreferences watch = context.getSharedPreferences("nian_watch", 0);
        server.push();
        server.push();
        // The test waits on the stored count rather than on the notification, because the second
        // push replaces the first notification in place under PUSH_ID.
        Page.idleUntil("second message", () -> watch.getInt("count", 0) == 2);
        Notification shown = shadowOf(nm).getNotification(WatchService.PUSH_ID);
        System.out.println("  notification " + WatchService.PUSH_ID + ": "
                + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        // Resume cancels the notification and resets count to 0, so this line prints false and 0.
        app.resume();
        System.out.println("app resumed: notification shown " + (shadowOf(nm).getNotification(WatchService.PUSH_ID) != null)
                + ", count " + watch.getInt("count", -1));

        // stopWatch clears the saved server and token, so both print null. It asks for
        // WatchService to stop, which Robolectric records but does not carry out.
        System.out.println("stopWatch -> " + page.call("stopWatch", "{}"));
        System.out.println("  config: server " + watch.getString("server", null) + ", token " + watch.getString("token", null)
                + "; stop recorded for " + shadowOf(context).getNextStoppedService().getComponent().getShortClassName());
        // The service is therefore destroyed by hand, and only then does its socket close on the
        // server side.
        service.destroy();
        Page.idleUntil("close", () -> server.openSockets() == 0);
        System.out.println("service destroyed: its socket is closed");
        server.server.shutdown();
    }
}
