/*
 * Watches connectivity broadcasts and calls onStateChanged with the previous and current
 * NetworkManager state, skipping broadcasts that leave the state unchanged; start records the
 * current state and registers, stop unregisters.
 */
package com.dratevan.map.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.dratevan.map.manager.NetworkManager;

/** Reports the changes of NetworkManager's state between start and stop. */
public abstract class NetworkStateObserver {
    private int mState;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int oldState = mState;
            mState = NetworkManager.instance().getNetworkState();
            if (mState != oldState) {
                onStateChanged(oldState, mState);
            }
        }
    };

    protected abstract void onStateChanged(int oldState, int newState);

    public void start(Context context) {
        // Reading the state before registering means a broadcast that arrives right away with the
        // same state triggers no callback.
        mState = NetworkManager.instance().getNetworkState();
        context.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void stop(Context context) {
        // Calling stop without a matching start throws, since the receiver is then not registered.
        context.unregisterReceiver(mReceiver);
    }
}
