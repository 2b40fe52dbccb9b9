/*
 * Stand-in for the Crashlytics SDK, which no registry serves: crash reports go to the log only.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "reported", throwable);
    }
}
