/*
 * Stand-in for the local-notification plugin fork's action receiver, which is not available
 * here: the Stop and Snooze buttons of a posted alarm notification. It passes the alarm to
 * NativeUtils and removes the notification.
 */
package de.appplant.cordova.plugin.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renlelix.mobile.plugins.nativeutils.NativeUtils;

public class ActionReceiver extends BroadcastReceiver {

    static final String ACTION_STOP = "de.appplant.cordova.plugin.notification.STOP";
    static final String ACTION_SNOOZE = "de.appplant.cordova.plugin.notification.SNOOZE";

    @Override
    public void onReceive(Context context, Intent intent) {
        Notification notification = Notification.fromJson(context, intent.getStringExtra(Notification.EXTRA_OPTIONS));
        if (notification == null) {
            return;
        }
        if (ACTION_SNOOZE.equals(intent.getAction())) {
            NativeUtils.onSnoozeAlarm(notification);
        }
        else {
            NativeUtils.onStopAlarm(notification);
        }
        // A fired alarm that does not repeat is already forgotten, so clearing is enough
        notification.clear();
    }
}
