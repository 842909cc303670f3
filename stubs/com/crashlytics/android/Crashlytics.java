/*
 * Stand-in for Crashlytics, which is not served here (no crash server can be reached): keeps the
 * custom keys and logs each (tag "Crashlytics") with the package name its context reports.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

import java.util.Map;
import java.util.TreeMap;

public final class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static final Map<String, String> keys = new TreeMap<>();
    private static Context context;

    /**
     * Keys stay only in memory and the log here, whereas Crashlytics attaches them to crash
     * reports.
     */
    public static void setString(String key, String value) {
        synchronized (keys) {
            keys.put(key, value);
        }
        Log.i(TAG, "setString " + key + "=" + value + (context != null ? " for package " + context.getPackageName() : ""));
    }

    @Override
    protected void onStart(Context context) {
        Crashlytics.context = context;
        Log.i(TAG, "Crashlytics started for package " + context.getPackageName());
    }
}
