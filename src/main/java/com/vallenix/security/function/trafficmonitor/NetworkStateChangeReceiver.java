/*
 * On each connectivity broadcast, reads the active network and the screen state and posts them
 * together to the app's event bus as one NetworkStateEvent.
 */
package com.vallenix.security.function.trafficmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.vallenix.security.application.SecurityApplication;

import unnamed.NetworkStateEvent;

/**
 * Turns each connectivity broadcast into a NetworkStateEvent on the bus.
 */
public class NetworkStateChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // With no active network the type is -1 and the connected flag is false. A network that is
        // still connecting reports its type but false.
        SecurityApplication.getEventBus().post(new NetworkStateEvent(info == null ? -1 : info.getType(),
                info != null && info.isConnected(), pm.isScreenOn()));
    }
}
