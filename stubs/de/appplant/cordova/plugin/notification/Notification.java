/*
 * Stand-in for the local-notification plugin fork's Notification, which is not available here:
 * one alarm. Scheduled alarms are kept, as their options JSON under their id, in the app's
 * preferences file "de.appplant.cordova.plugin.localnotification" and set with AlarmManager to
 * wake TriggerReceiver. The posted alarm notification (tag TAG, the alarm's id) opens the app
 * through ClickActivity and has Stop and Snooze actions handled by ActionReceiver.
 */
package de.appplant.cordova.plugin.notification;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification {

    // Silent channel of the alarm notifications and of the app's snooze control
    public static final String CHANNEL_ID = "de.appplant.cordova.plugin.notification.CHANNEL_ID";
    // Prefix of the channels that ring with a sound (one channel per sound resource)
    private static final String SOUND_CHANNEL_ID = "de.appplant.cordova.plugin.notification.SOUND_CHANNEL_ID.";
    // Tag of the posted alarm notifications
    public static final String TAG = "de.appplant.cordova.plugin.notification";
    private static final String PREFS_NAME = "de.appplant.cordova.plugin.localnotification";
    static final String EXTRA_ID = "notificationId";
    static final String EXTRA_OPTIONS = "notificationOptions";

    private final Context context;
    private final Options options;

    public Notification(Context context, Options options) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.options = options;
    }

    public Context getContext() {
        return context;
    }

    public Options getOptions() {
        return options;
    }

    public int getId() {
        return options.getId();
    }

    public boolean isForSnooze() {
        return options.isForSnooze();
    }

    public boolean isRepeating() {
        return options.isRepeating();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The alarm built from a stored or passed options JSON, null if it cannot be read. */
    static Notification fromJson(Context context, String json) {
        try {
            return json == null ? null : new Notification(context, new Options(context, new JSONObject(json)));
        }
        catch (JSONException e) {
            return null;
        }
    }

    /** The scheduled alarm with this id, null if there is none. */
    static Notification load(Context context, int id) {
        return fromJson(context, getPrefs(context).getString(String.valueOf(id), null));
    }

    /** Every scheduled alarm, the earliest first. */
    public static List<Notification> loadAll(Context context) {
        List<Notification> list = new ArrayList<>();
        for (Object json : getPrefs(context).getAll().values()) {
            Notification notification = fromJson(context, String.valueOf(json));
            if (notification != null) {
                list.add(notification);
            }
        }
        Collections.sort(list, (a, b) -> Long.compare(a.options.getTriggerTime(), b.options.getTriggerTime()));
        return list;
    }

    /**
     * Stores the alarm and sets it with AlarmManager. A repeating alarm whose time has passed is
     * moved to its next time.
     */
    public void schedule() {
        if (isRepeating()) {
            options.setTriggerTime(options.getNextTriggerTime(System.currentTimeMillis()));
        }
        getPrefs(context).edit().putString(String.valueOf(getId()), options.toString()).commit();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long at = options.getTriggerTime();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, getTriggerIntent());
        }
        else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, at, getTriggerIntent());
        }
    }

    /** Called when the alarm fires: a repeating one is set for its next time, another is forgotten. */
    void onTrigger() {
        if (isRepeating()) {
            // At least one step on, whatever the clock says
            options.setTriggerTime(options.getNextTriggerTime(Math.max(System.currentTimeMillis(), options.getTriggerTime())));
            schedule();
        }
        else {
            getPrefs(context).edit().remove(String.valueOf(getId())).commit();
        }
    }

    private PendingIntent getTriggerIntent() {
        Intent intent = new Intent(context, TriggerReceiver.class).putExtra(EXTRA_ID, getId());
        return PendingIntent.getBroadcast(context, getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Removes the posted notification. */
    public void clear() {
        getNotificationManager().cancel(TAG, getId());
    }

    /**
     * Removes the posted notification and, if this is the alarm still stored under its id (not
     * one that already fired, maybe replaced by a new snooze of the same id), unschedules and
     * forgets it.
     */
    public void cancel() {
        clear();
        String key = String.valueOf(getId());
        if (options.toString().equals(getPrefs(context).getString(key, null))) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent intent = getTriggerIntent();
            alarmManager.cancel(intent);
            intent.cancel();
            getPrefs(context).edit().remove(key).commit();
        }
    }

    /** Posts the notification ringing with its sound. */
    void show() {
        show(true);
    }

    /** Posts the notification silently (the app plays the alarm sound itself). */
    public void showWithoutSound() {
        show(false);
    }

    private void show(boolean withSound) {
        NotificationManager notificationManager = getNotificationManager();
        String packageName = context.getPackageName();
        Uri sound = Uri.parse("android.resource://" + packageName + "/raw/" + options.getSound());
        String channel = CHANNEL_ID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(notificationManager);
            if (withSound) {
                // On Android 8+ the channel, not the notification, decides the sound
                channel = SOUND_CHANNEL_ID + options.getSound();
                if (notificationManager.getNotificationChannel(channel) == null) {
                    NotificationChannel soundChannel = new NotificationChannel(channel, "Alarms", NotificationManager.IMPORTANCE_HIGH);
                    soundChannel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
                    notificationManager.createNotificationChannel(soundChannel);
                }
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setDefaults(0)
                .setContentTitle(options.getTitle())
                .setContentText(options.getText())
                .setColor(options.getColor())
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true);
        // Icons as the app's snooze control sets them
        if (options.getSmallIcon() == 0) {
            builder.setSmallIcon(options.getIcon());
        }
        else {
            builder.setSmallIcon(options.getSmallIcon());
            builder.setLargeIcon(options.getLargeIconBitmap());
        }
        if (withSound) {
            builder.setSound(sound, AudioManager.STREAM_ALARM);
        }
        Intent intent = new Intent(context, ClickActivity.class)
                .putExtra(EXTRA_OPTIONS, options.toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
        builder.setContentIntent(PendingIntent.getActivity(context, getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.addAction(context.getResources().getIdentifier("ic_action_alarm_stop", "drawable", packageName),
                "Stop", getActionIntent(ActionReceiver.ACTION_STOP));
        builder.addAction(context.getResources().getIdentifier("ic_action_alarm_snooze", "drawable", packageName),
                "Snooze", getActionIntent(ActionReceiver.ACTION_SNOOZE));
        notificationManager.notify(TAG, getId(), builder.build());
    }

    private PendingIntent getActionIntent(String action) {
        Intent intent = new Intent(context, ActionReceiver.class)
                .setAction(action)
                .putExtra(EXTRA_OPTIONS, options.toString());
        return PendingIntent.getBroadcast(context, getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Creates the silent channel CHANNEL_ID once (Android 8+). */
    public static void createNotificationChannel(NotificationManager notificationManager) {
        if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Alarm", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
