package com.Jalteria.djopus.bella.ciao.terbaru;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. It is asked without a Context, so it keeps
 * the application context that it is handed once.
 */
public class NetworkChecker {
    private static Context context;

    /**
     * Only the application context is kept, so no Activity handed in stays alive.
     */
    static void init(final Context context) {
        NetworkChecker.context = context.getApplicationContext();
    }

    static boolean isAvailable() {
        // Before init the network counts as unavailable.
        if (context == null)
            return false;
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }
}
