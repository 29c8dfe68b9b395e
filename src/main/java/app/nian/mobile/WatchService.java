/*
 * Runs as a foreground service that keeps one OkHttp WebSocket open to the server, using the
 * server and token that configure writes to private preferences. Socket callbacks arrive on OkHttp
 * threads and hand their work to a main-looper handler, so ws, backoff and the seen-id and count
 * preferences are changed on one thread. A msg envelope whose id is higher than the last one seen
 * raises a local notification when the app is not in the foreground. The service stops on a 401
 * response, on missing config, or when stopWatch stops it.
 */
package app.nian.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

// 前台服务：保持与服务器的 WebSocket 连接，收到新消息时在本地提醒。
// 网络恢复时（onAvailable）立即重连，否则按指数退避重试。

public class WatchService extends Service {
    /**
     * FG_ID identifies the ongoing service notification. PUSH_ID identifies the single message
     * notification, which each new message replaces and MainActivity cancels.
     */
    static final int FG_ID = 7001;
    static final int PUSH_ID = 7002;
    private static final String CH_FG = "nian-watch";
    private static final String CH_PUSH = "nian-push";
    private static final String PREFS = "nian_watch";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ConnectivityManager.NetworkCallback netCb;
    private okhttp3.OkHttpClient client;
    private okhttp3.WebSocket ws;
    /**
     * Delay in milliseconds before the next reconnect. It doubles after each scheduled retry and
     * resets to 2 s when a socket opens or a network becomes available.
     */
    private long backoff = 2_000;
    private boolean stopped = false;

    static void configure(Context ctx, String server, String token) {
        SharedPreferences.Editor e = ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit();
        if (server == null) e.remove("server").remove("token");
        else e.putString("server", server).putString("token", token);
        e.apply();
    }

    static boolean configured(Context ctx) {
        return ctx.getSharedPreferences(PREFS, MODE_PRIVATE).getString("token", null) != null;
    }

    static void resetCount(Context ctx) {
        ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt("count", 0).apply();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        // 前台服务通道：最低重要性，不显示角标。
        NotificationChannel fg = new NotificationChannel(
                CH_FG, "后台守候", NotificationManager.IMPORTANCE_MIN);
        fg.setShowBadge(false);
        fg.setDescription("保持与念念服务器的加密连接");
        nm.createNotificationChannel(fg);
        // 新消息提醒通道：高重要性，振动 + 指示灯。
        NotificationChannel push = new NotificationChannel(
                CH_PUSH, "TA 的念", NotificationManager.IMPORTANCE_HIGH);
        push.setDescription("TA 念你的时候提醒你");
        push.enableVibration(true);
        push.enableLights(true);
        push.setLightColor(0xFFFF5D7A);
        nm.createNotificationChannel(push);
        // A read timeout of 0 disables it for a socket that can sit idle for a long time, while
        // the 30 s pings keep checking that the connection is alive.
        client = new okhttp3.OkHttpClient.Builder()
                .pingInterval(30, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build();
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm != null) {
            netCb = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    // Connects only when no socket exists, so a network change while connected
                    // opens no second socket. A delayed retry still pending afterwards finds ws
                    // set and does nothing.
                    handler.post(() -> { backoff = 2_000; if (ws == null) connect(); });
                }
            };
            cm.registerDefaultNetworkCallback(netCb);
        }
    }

    private PendingIntent openApp() {
        Intent i = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(this, 0, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification n = new NotificationCompat.Builder(this, CH_FG)
                .setSmallIcon(R.drawable.ic_stat_nian)
                .setContentTitle("念念守候中")
                .setContentText("端到端加密连接 · TA 的念会第一时间到达")
                .setOngoing(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentIntent(openApp())
                .build();
        // API 34+ 需显式指定前台服务类型（remoteMessaging）。
        int fgType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING : 0;
        // startForeground runs before the config check so the service meets its foreground-start
        // obligation even when it stops at once.
        ServiceCompat.startForeground(this, FG_ID, n, fgType);
        if (!configured(this)) { stopSelf(); return START_NOT_STICKY; }
        stopped = false;
        // Repeated start commands reuse the live socket instead of opening another one.
        if (ws == null) connect();
        return START_STICKY;
    }

    private void connect() {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        String server = p.getString("server", null), token = p.getString("token", null);
        // If the config was cleared in the meantime, ws stays null and nothing retries until a
        // network change or a new start command.
        if (server == null || token == null || stopped) return;
        okhttp3.Request req = new okhttp3.Request.Builder()
                .url(server.replaceFirst("^http", "ws") + "/v1/ws?lite=1")
                // Token goes in the Authorization header, not the URL query.
                .header("Authorization", "Bearer " + token)
                .header("Sec-WebSocket-Protocol", "nian.v1")
                .build();
        ws = client.newWebSocket(req, new okhttp3.WebSocketListener() {
            // Backoff is reset only once the socket really opens, so repeated failed handshakes
            // keep increasing the delay.
            @Override public void onOpen(okhttp3.WebSocket socket, okhttp3.Response r) { handler.post(() -> backoff = 2_000); }
            @Override public void onMessage(okhttp3.WebSocket socket, String text) {
                try {
                    JSONObject env = new JSONObject(text);
                    if (!"msg".equals(env.optString("t"))) return;
                    long id = env.getJSONObject("m").getLong("id");
                    // Post to the single-threaded handler so count read-modify-write
                    // is race-free vs resetCount on the UI path.
                    handler.post(() -> onEnvelope(id));
                } catch (Exception ignored) { /* malformed messages are ignored */ }
            }
            @Override public void onFailure(okhttp3.WebSocket socket, Throwable t, okhttp3.Response r) {
                // A null response means no HTTP status was received, as with a plain network
                // error, and 0 then simply schedules a retry.
                int code = r != null ? r.code() : 0;
                handler.post(() -> retry(code));
            }
            @Override public void onClosed(okhttp3.WebSocket socket, int code, String reason) {
                // A close from the server is handled like a failure with no status, so the service
                // reconnects after the backoff.
                handler.post(() -> retry(0));
            }
        });
    }

    private void retry(int httpCode) {
        // Clearing ws first lets connect run again and lets onAvailable reconnect without waiting.
        ws = null;
        if (stopped) return;
        if (httpCode == 401) { // unauthorized: stop watching
            // The token stays stored, so configured remains true until stopWatch clears it.
            stopSelf();
            return;
        }
        // Retry-storm guard: exponential backoff, capped at 5 min. Switching networks
        // calls onAvailable() above which resets backoff and reconnects immediately.
        handler.postDelayed(() -> { if (ws == null) connect(); }, backoff);
        // Starting at 2 s, the delays are 2, 4, 8, 16, 32, 64, 128 and 256 s. After that they stay
        // at 300 s, because 512 s exceeds the cap.
        backoff = Math.min(backoff * 2, 300_000);
    }

    private void onEnvelope(long id) {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Ids must increase: a replayed or older id seen after a reconnect is dropped, and last
        // starts at 0.
        if (id <= p.getLong("last", 0)) return; // already seen
        // In the foreground the user sees the message: it is stored as seen, but not counted or
        // notified, so a later notification counts only what arrived in the background.
        int count = MainActivity.foreground ? 0 : p.getInt("count", 0) + 1;
        // For example, after a resume resets count to 0, two background messages store counts 1
        // and then 2. The second notification replaces the first and uses the plural text.
        p.edit().putLong("last", id).putInt("count", count).apply();
        if (MainActivity.foreground) return; // app is in the foreground
        Notification n = new NotificationCompat.Builder(this, CH_PUSH)
                .setSmallIcon(R.drawable.ic_stat_nian)
                .setColor(0xFFFF5D7A)
                .setContentTitle("念念")
                .setContentText(count > 1 ? "收到 " + count + " 条新的念 💗" : "TA 念了你一下 💗")
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true) // tapping opens the app, then it auto-clears
                .setContentIntent(openApp())
                .build();
        try {
            NotificationManagerCompat.from(this).notify(PUSH_ID, n);
        } catch (SecurityException ignored) { /* POST_NOTIFICATIONS denied */ }
    }

    @Override public void onDestroy() {
        stopped = true;
        // Removing queued callbacks before closing keeps pending retries and envelope work from
        // running on a destroyed service.
        handler.removeCallbacksAndMessages(null);
        // Close code 1000 is a normal closure. Any retry that onClosed posts afterwards returns
        // early because stopped is already set.
        if (ws != null) ws.close(1000, "bye");
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm != null && netCb != null) cm.unregisterNetworkCallback(netCb);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
