package io.elrelix.companions;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor's BridgeActivity hosts the web app and routes plugin calls to native code.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the plugin before super.onCreate() so the Capacitor
        // bridge discovers it when it boots.
        registerPlugin(FenrisNativePlugin.class);
        super.onCreate(savedInstanceState);
    }

    // While the app is in the foreground, push shows no system notification.
    @Override
    public void onResume() {
        super.onResume();
        FenrisPushService.appVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        FenrisPushService.appVisible = false;
    }
}
