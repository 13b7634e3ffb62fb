/*
 * Reports whether the device's active network is a connected Wi-Fi network, through one shared
 * instance that reads the connectivity service from the application object.
 */
package com.app.framework.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draterex.monkey.SHContext;

public class NetworkHelper {

    private static final NetworkHelper sHelper = new NetworkHelper();

    public static NetworkHelper sharedHelper() {
        return sHelper;
    }

    /**
     * True when the active network is Wi-Fi and connected.
     */
    public boolean isWifiActive() {
        // SHContext.getInstance() stays null until the application's onCreate has run, so this
        // call needs that to have happened.
        ConnectivityManager cm = (ConnectivityManager) SHContext.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which is why the null check
        // comes first.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }
}
