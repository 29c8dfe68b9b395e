/*
 * Drives WatchService directly, without the plugin. configure writes the settings, buildService
 * and startCommand start the service, and WatchServer supplies the socket. Message handling is
 * checked through the saved last id and the notification under PUSH_ID. Retry timing is read off
 * the main looper's next scheduled task.
 */
package app.nian.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import app.nian.stubs.Page;
import app.nian.stubs.WatchServer;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WatchServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = context.getSystemService(NotificationManager.class);
    private final SharedPreferences watch = context.getSharedPreferences("nian_watch", 0);
    private WatchServer server;
    private ServiceController<WatchService> service;

    @After
    public void close() throws Exception {
        // Either field may be null, because not every test creates a service or a server.
        if (service != null) service.destroy();
        if (server != null) server.server.shutdown();
    }

    private void start(String url, String token) {
        WatchService.configure(context, url, token);
        service = Robolectric.buildService(WatchService.class).create().startCommand(0, 1);
    }

    private void connect() throws Exception {
        server = new WatchServer("token");
        start(server.url(), "token");
        Page.idleUntil("connection", () -> server.openSockets() == 1);
    }

    private void send(long id) throws Exception {
        server.send("{\"t\":\"msg\",\"m\":{\"id\":" + id + "}}");
        // The wait is on the saved last id, so by the time it returns the message has been handled
        // and its notification can be read.
        Page.idleUntil("message " + id, () -> watch.getLong("last", 0) == id);
    }

    private CharSequence shown() {
        return shadowOf(nm).getNotification(WatchService.PUSH_ID).extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private static long nextDelay() {
        // The time left before the main looper's next task, which in the backoff test is the
        // pending retry. Callers first wait until it is positive, meaning a task lies ahead.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void messagesShowOneNotificationReplacedInPlace() throws Exception {
        connect();
        send(1);
        assertEquals("TA 念了你一下 💗", shown());
        int notifications = shadowOf(nm).size();
        send(2);
        assertEquals("收到 2 条新的念 💗", shown());
        // The count staying the same shows that the second message replaced the first notification
        // instead of adding one.
        assertEquals(notifications, shadowOf(nm).size());
    }

    @Test
    public void countsOnlyRisingMsgIdsAndStaysQuietInFront() throws Exception {
        connect();
        send(5);
        // A repeat of 5, a lower 3 and a read envelope are sent without waiting, and none of them
        // may count. Because they precede 6 on the same socket, they have been handled once 6 is
        // seen.
        server.send("{\"t\":\"msg\",\"m\":{\"id\":5}}");
        server.send("{\"t\":\"msg\",\"m\":{\"id\":3}}");
        server.send("{\"t\":\"read\",\"m\":{\"id\":9}}");
        // The notification is cancelled so that the check after 6 proves nothing was posted while
        // the app was in front.
        nm.cancel(WatchService.PUSH_ID);
        MainActivity.foreground = true;
        try {
            send(6);
        } finally {
            MainActivity.foreground = false;
        }
        assertNull(shadowOf(nm).getNotification(WatchService.PUSH_ID));
        send(7); // in the background again: 6 was seen in front, so only 7 is new
        assertEquals("TA 念了你一下 💗", shown());
    }

    @Test
    public void stopsWithoutConfigOrOnUnauthorized() throws Exception {
        WatchService unconfigured = Robolectric.buildService(WatchService.class).create().get();
        // With no config and a null intent, the service must stop itself and return
        // START_NOT_STICKY, so Android will not restart it.
        assertEquals(Service.START_NOT_STICKY, unconfigured.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(unconfigured).isStoppedBySelf());
        server = new WatchServer("token");
        // The wrong token makes the server answer 401, after which the service must stop itself.
        start(server.url(), "wrong");
        Page.idleUntil("401 stop", () -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void failuresBackOffAndANewNetworkReconnectsAtOnce() throws Exception {
        // Each attempt on port 1 fails. The first wait is 2000 ms, and after idling those 2
        // seconds the next wait is 4000 ms, so the delay doubles. A new network makes the service
        // try again at once; that attempt fails too, and the next wait being 2000 ms again shows
        // the backoff started over.
        start("https://localhost:1", "token"); // nothing listens there
        Page.idleUntil("first retry", () -> nextDelay() > 0);
        assertEquals(2_000, nextDelay());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Page.idleUntil("second retry", () -> nextDelay() > 0);
        assertEquals(4_000, nextDelay());
        for (ConnectivityManager.NetworkCallback cb
                : shadowOf(context.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            cb.onAvailable(null);
        }
        Page.idleUntil("reconnect", () -> nextDelay() == 2_000);
    }
}
