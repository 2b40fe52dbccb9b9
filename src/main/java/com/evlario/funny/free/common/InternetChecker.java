/*
 * Reports whether the device has an active, connected network, and can optionally open a dialog
 * screen when it does not.
 */
package com.evlario.funny.free.common;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evlario.funny.free.DialogRequireInternet;

public class InternetChecker {

    public static boolean isNetworkConnected(Context context) {
        return isNetworkConnected(context, false);
    }

    /**
     * With showDialog and no connection, DialogRequireInternet opens, which leads to the system
     * settings.
     */
    public static boolean isNetworkConnected(Context context, boolean showDialog) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the lack of an active network both count as offline.
        NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        boolean connected = networkInfo != null && networkInfo.isConnected();
        if (!connected && showDialog) {
            Intent intent = new Intent(context, DialogRequireInternet.class);
            // NEW_TASK lets the dialog start from a non-Activity context such as the application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return connected;
    }
}
