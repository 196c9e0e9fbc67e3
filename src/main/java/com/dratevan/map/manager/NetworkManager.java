/*
 * Reports whether the device has a connected active network, asking the system connectivity
 * service through the application context on each call.
 */
package com.dratevan.map.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dratevan.map.DrateVanApplication;

public class NetworkManager {
    private static final NetworkManager sInstance = new NetworkManager();

    public static NetworkManager instance() {
        return sInstance;
    }

    /** 1 when the active network is connected, else 0. */
    public int getNetworkState() {
        ConnectivityManager manager = (ConnectivityManager)
                DrateVanApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, which gives 0.
        return info != null && info.isConnected() ? 1 : 0;
    }
}
