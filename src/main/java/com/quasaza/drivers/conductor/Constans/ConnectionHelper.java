/*
 * Reports whether the system has an active network and whether that network is connected.
 */
package com.quasaza.drivers.conductor.Constans;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection up.
 */
public class ConnectionHelper {

    private Context context;

    public ConnectionHelper(Context context) {
        this.context = context;
    }

    public boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            // true only when an active network exists and is connected; no active network gives
            // false.
            return info != null && info.isConnected();
        }
        return false;
    }
}
