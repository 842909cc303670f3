package com.renlelix.mobile.plugins.nativeutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Receives the stop events of the snooze control
 */
public final class AlarmSnoozeControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stop events go through the same entry point as the view and change buttons.
        NativeUtils.onSnoozeControl(context, intent);
    }
}
