/*
 * Looks up the active network from ConnectivityManager on every call and reports whether it is
 * connected, optionally also requiring that it is Wi-Fi. Nothing is cached between calls.
 */
package com.zenneria.datamanagerandinternetspeed.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connection checks on the active network reported by ConnectivityManager.
 */
public class NetworkUtils {

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network gives false, because the && stops before isConnected is called.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * True when the active network is a connected Wi-Fi network.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A connected mobile network returns false here, even though isConnected alone would
        // return true.
        return activeNetwork != null && activeNetwork.isConnected()
                && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
