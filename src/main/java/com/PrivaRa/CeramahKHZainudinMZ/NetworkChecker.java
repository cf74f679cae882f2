/*
 * Static connectivity check. It gets the ConnectivityManager through the application context held
 * by AppInitializer and asks whether the active network is connected.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * True when a network is connected.
     */
    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AppInitializer.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Having no active network, as when a test clears it, counts as unavailable.
        return null != network && network.isConnected();
    }
}
