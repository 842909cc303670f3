/*
 * Stand-in for the local-notification plugin fork's trigger receiver, which is not available
 * here: woken by AlarmManager at an alarm's time. It sets a repeating alarm for its next time
 * (forgets another), rings the notification itself only while no live NativeUtils plugin is
 * there (otherwise the app shows it without sound when it plays the alarm), and tells NativeUtils.
 */
package de.appplant.cordova.plugin.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renlelix.mobile.plugins.nativeutils.NativeUtils;

public class TriggerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Notification notification = Notification.load(context, intent.getIntExtra(Notification.EXTRA_ID, 0));
        // Cancelled meanwhile
        if (notification == null) {
            return;
        }
        notification.onTrigger();
        if (!NativeUtils.isActive()) {
            notification.show();
        }
        NativeUtils.onTriggerAlarm(notification);
    }
}
