/*
 * Stand-in for Crashlytics, which is not served here (no crash server can be reached): keeps the
 * custom keys, logs them (tag "Crashlytics"), and once started logs them with any uncaught crash
 * before the previous handler ends the app.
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
    private static boolean handlerInstalled;

    public static void setString(String key, String value) {
        synchronized (keys) {
            keys.put(key, value);
        }
        Log.i(TAG, "setString " + key + "=" + value);
    }

    @Override
    protected void onStart(Context context) {
        Log.i(TAG, "Crashlytics started");
        // One crash reporter for the whole process, however often the app is set up.
        synchronized (keys) {
            if (handlerInstalled) {
                return;
            }
            handlerInstalled = true;
        }
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            synchronized (keys) {
                Log.e(TAG, "Crash with keys " + keys, error);
            }
            if (previous != null) {
                previous.uncaughtException(thread, error);
            } else {
                // What the JVM does when no handler is set
                System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                error.printStackTrace();
            }
        });
    }
}
