/*
 * Static helper that answers from ConnectivityManager's active network. setContext must run before
 * isConnected, because isConnected calls through the stored context.
 */
package com.tormerex.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online, from the active network. AudioApplication hands it the
 * application context when the app starts.
 */
public final class ConnectionChecker {

    private static Context context;

    private ConnectionChecker() {
    }

    static void setContext(Context context) {
        // Only the application context is kept, so the static field never holds on to an Activity.
        ConnectionChecker.context = context.getApplicationContext();
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
