/*
 * Hosts the web app in a Capacitor bridge, registers the native plugin and records whether the
 * activity is resumed, so WatchService can skip notifying while the user is looking.
 */
package app.nian.mobile;

import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    public static volatile boolean foreground;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugin is registered before super.onCreate so the bridge can see it when the bridge
        // is set up.
        registerPlugin(NianNativePlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        foreground = true;
        NotificationManagerCompat.from(this).cancel(WatchService.PUSH_ID);
        WatchService.resetCount(this); // opening the app clears the pending-message count
    }

    @Override
    public void onPause() {
        foreground = false;
        super.onPause();
    }
}
