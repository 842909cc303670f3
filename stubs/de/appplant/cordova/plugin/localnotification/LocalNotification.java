/*
 * Stand-in for the local-notification plugin fork's LocalNotification, which is not available
 * here: the static calls NativeUtils' Alarm makes to schedule, list, clear and cancel alarms and
 * snoozes (see Notification for how they are kept and fired, Options for the keys read).
 */
package de.appplant.cordova.plugin.localnotification;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import de.appplant.cordova.plugin.notification.Notification;
import de.appplant.cordova.plugin.notification.Options;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalNotification {

    // A snooze copy takes the id of the alarm it snoozes plus this; a snooze of a snooze keeps its id
    private static final int SNOOZE_ID_OFFSET = 1000000;

    /** Schedules each alarm object of the array. */
    public static void schedule(Context context, JSONArray alarms) {
        for (int i = 0; i < alarms.length(); i++) {
            JSONObject dict = alarms.optJSONObject(i);
            if (dict != null) {
                new Notification(context, new Options(context, dict)).schedule();
            }
        }
    }

    /** Every scheduled alarm and snooze, the earliest first. */
    public static List<Notification> getAllNotifications(Context context) {
        return Notification.loadAll(context);
    }

    /** Unschedules and forgets every alarm and snooze and removes their notifications. */
    public static void cancelAll(Context context) {
        for (Notification notification : getAllNotifications(context)) {
            notification.cancel();
        }
        clearAll(context);
    }

    /** Removes every posted alarm notification. */
    public static void clearAll(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (StatusBarNotification posted : notificationManager.getActiveNotifications()) {
                if (Notification.TAG.equals(posted.getTag())) {
                    notificationManager.cancel(posted.getTag(), posted.getId());
                }
            }
        }
        else {
            for (Notification notification : getAllNotifications(context)) {
                notification.clear();
            }
        }
    }

    /** Schedules a snooze copy of the alarm at now plus its snooze delay. */
    public static void scheduleSnooze(Notification notification) {
        Context context = notification.getContext();
        Options options = notification.getOptions();
        try {
            JSONObject dict = new JSONObject(options.toString());
            dict.remove("every");
            dict.remove("firstAt");
            dict.put("at", System.currentTimeMillis() + options.getSnoozeDelay());
            dict.put("forSnooze", true);
            dict.put("id", notification.isForSnooze() ? options.getId() : options.getId() + SNOOZE_ID_OFFSET);
            new Notification(context, new Options(context, dict)).schedule();
        }
        catch (JSONException e) {
            // The options were read from JSON, so they always copy
        }
    }

    /** Unschedules and forgets every snooze. */
    public static void cancelSnooze(Context context) {
        for (Notification notification : getAllNotifications(context)) {
            if (notification.isForSnooze()) {
                notification.cancel();
            }
        }
    }
}
