/*
 * Reports whether the platform has an active network that is connected. A missing
 * ConnectivityManager and no active network both count as offline, and checkNetwork gives the same
 * answer as isConnected.
 */
package de.renvino.webweaver.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the platform whether a network is there.
 */
public class NetworkUtility {

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean checkNetwork(Context context) {
        return isConnected(context);
    }
}
