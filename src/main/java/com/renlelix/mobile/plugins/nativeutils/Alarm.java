package com.renlelix.mobile.plugins.nativeutils;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.WindowManager;

import de.appplant.cordova.plugin.localnotification.LocalNotification;
import de.appplant.cordova.plugin.notification.Notification;
import de.appplant.cordova.plugin.notification.Options;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/*
 * This class represents the alarm part
 * of NativeUtils plugin.
 */
public final class Alarm {

    // Snooze control
    private static final int SNOOZE_CONTROL_ID = -1;
    private static final String SNOOZE_CONTROL_ACTION_STOP = "SNOOZE_STOP";
    private static final String SNOOZE_CONTROL_ACTION_VIEW = "VIEW_ALARM";
    private static final String SNOOZE_CONTROL_ACTION_CHANGE = "CHANGE_ALARM";
    private static final String SNOOZE_CONTROL_TEXT = "Slide to stop alarm";
    /**
     * Each button gets its own request code. Two PendingIntents with an equal intent and an equal
     * request code are the same PendingIntent, and FLAG_UPDATE_CURRENT would overwrite one with
     * the other. The delete intent and the STOP button carry identical intents, so they need the
     * two STOP codes.
     */
    private static final int SNOOZE_CONTROL_REQ_CODE_STOP_1 = 11001;
    private static final int SNOOZE_CONTROL_REQ_CODE_STOP_2 = 11002;
    private static final int SNOOZE_CONTROL_REQ_CODE_VIEW = 11003;
    private static final int SNOOZE_CONTROL_REQ_CODE_CHANGE = 11004;
    
    // NativeUtils reference
    private WeakReference<NativeUtils> nativeUtilsRef;

    // Reference to the Media instance of the
    // JavaScript bridge
    private WeakReference<Media> mediaRef;

    // Callback context for communication
    // with JavaScript
    private CallbackContext mainCallbackContext;
    
    // Handler used to post the alarm tasks to the
    // thread that set up the alarm
    private Handler handler;

    // Native audio player to let the alarm
    // play "alarm" sound (loop)
    private MediaPlayer alarmSound;

    // Note that the alarm sound is driven
    // by JavaScript (alarm state) and it is
    // not synchronized; so with a boolean is
    // controlled if alarm sound should be played
    private boolean playAlarmSound;

    // Alarm sound resource
    private int alarmSoundId;

    // Keep the current "alarm" notification
    private Notification currentNotification;

    // Keep the aborted "active" alarm notification.
    // The active alarm notification is the notification
    // which JavaScript is informed to play/show/alarm.
    private Notification abortedNotification;

    // Triggered "alarm" notification that still has to be
    // shown (without sound) once the alarm sound is played
    private Notification noSoundNotification;

    // Set when the main callback was stored and the
    // launch result has not been sent yet
    private boolean shouldConfigureLaunch;


    /**
     * Constructor.
     */
    public Alarm(NativeUtils nativeUtils, Media media) {
        // Weak references keep this object from holding the plugin or the Media bridge alive.
        // Every later get() may therefore return null, and callers check for it.
        this.nativeUtilsRef = new WeakReference<>(nativeUtils);
        this.mediaRef = new WeakReference<>(media);
        this.mainCallbackContext = null;
        this.handler = null;
        this.alarmSound = null;
        this.playAlarmSound = false;
        Context context = nativeUtils.cordova.getActivity();
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the package has no raw resource named "alarmsound".
        this.alarmSoundId = resources.getIdentifier("alarmsound", "raw", context.getPackageName());
        this.currentNotification = null;
        this.abortedNotification = null;
        this.noSoundNotification = null;
        this.shouldConfigureLaunch = false;
    }


    /**
     * Returns the activity of NativeUtils, or null if it is gone
     */
    private Context getNativeUtilsContext() {
        NativeUtils nativeUtils = nativeUtilsRef.get();
        return nativeUtils != null ? nativeUtils.cordova.getActivity() : null;
    }

    

    // -----------------------------------------------------------------------------------
    // CALLBACKS FOR COMMUNICATION WITH THE JAVASCRIPT SIDE (AlarmManager)
    // -----------------------------------------------------------------------------------

    /**
     * Handles action 'setupAlarm'
     * 
     * To be able to communicate asynchronously with the JavaScript side
     * of the NativeUtils plugin, this callback is needed to instruct
     * the native AlarmManager to call this callback.
     */
    void setupAlarm(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Creating the handler for the execution of native tasks
        if (this.handler == null) {
            // A Handler built with no arguments binds to the looper of the calling thread. Every
            // AlarmTask then runs on that thread, one after another. Until this line runs,
            // AlarmTask.start() drops every task.
            this.handler = new Handler();
        }
        // When the main callback was already set
        if (this.mainCallbackContext != null) {
            // Only the first setupAlarm callback becomes the main callback. Later calls get a
            // one-off "OK2", and the stored callback stays in place.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "OK2"));
        }
        // If not, we store in onto a private member of this class to be able
        // to communicate asynchronously with the JavaScript side if it is
        // needed
        else {
            this.mainCallbackContext = callbackContext;
            // configureLaunch consumes this flag, so the launch result is sent once per stored
            // callback.
            this.shouldConfigureLaunch = true;
        }
    }


    // Whether the launch result still has to be sent
    boolean hasNotConfiguredLaunch() {
        return this.shouldConfigureLaunch;
    }

    // Sends the launch result to JavaScript and keeps the
    // notification the app was launched with
    void configureLaunch(Notification notification, boolean onlyAlarmNotification) {
        if (this.shouldConfigureLaunch) {
            this.shouldConfigureLaunch = false;
            // The checks run in order. A change request wins over a view request, and "LAUNCH" is
            // sent only when the app was opened by an alarm notification without a view request.
            if (onlyAlarmNotification && !launchViewAlarm) {
                sendToMainCallback("LAUNCH");
            }
            else if (launchChangeAlarm) {
                sendToMainCallback("LAUNCH_SET");
            }
            else if (launchViewAlarm) {
                sendToMainCallback("LAUNCH_SAVED");
            }
            else {
                sendToMainCallback("OK");
            }
            this.currentNotification = notification;
            // The static launch flags are reset so that the next launch does not report a stale
            // button press.
            launchViewAlarm = false;
            launchChangeAlarm = false;
        }
    }


    /**
     * Handles action 'saveAlarms'
     */
    void saveAlarms(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // ASYNC
        (new AlarmTask(AlarmTask.TYPE_SAVE_ALARMS, args)).start();
        // SYNC
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }


    /**
     * Handles action 'clearAlarm'
     */
    void clearAlarm(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // SYNC
        clearAlarmHelper();
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    
    /**
     * Handles action 'getAlarmTimezone'
     */
    void getAlarmTimezone(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // SYNC
        TimeZone tz = Calendar.getInstance().getTimeZone();
        // Produces, for example, "Europe/Paris (CEST)". The short name follows daylight time at
        // the moment of the call.
        String payload = tz.getID() + " (" + tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.SHORT) + ")";
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, payload));
    }


    /**
     * Clears the current active alarm
     */
    private void clearAlarmHelper() {
        // Clear "alarm" stuff on the JavaScript side
        mediaClearAlarmNotification();
    }


    /**
     * Sends a status to the main callback, keeping the callback alive
     */
    private void sendToMainCallback(String statusText) {
        // Statuses sent before setupAlarm stored a callback are dropped silently.
        if (this.mainCallbackContext != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, statusText);
            // Keeping the callback lets one JavaScript callback receive many statuses over the
            // app's lifetime.
            pluginResult.setKeepCallback(true);
            this.mainCallbackContext.sendPluginResult(pluginResult);
        }
    }



    // -----------------------------------------------------------------------------------
    // NO-JAVASCRIPT CALLBACKS (alarm & snooze control interfering with this class)
    // -----------------------------------------------------------------------------------

    /**
     * Triggered by an "alarm" notification
     */
    static void onTriggerAlarm(Alarm alarm, Notification notification) {
        if (alarm != null) {
            // currentNotification and noSoundNotification both point to the triggered alarm, so
            // the next playSound can show it. abortedNotification is reset so that a later snooze
            // targets this alarm and not an older aborted one.
            alarm.currentNotification = notification;
            alarm.noSoundNotification = notification;
            alarm.abortedNotification = null;
            alarm.new AlarmTask(AlarmTask.TYPE_TRIGGER_PLAY).start();
        }
        else {
            // With no live Alarm there is nothing to notify, so only the snooze control is
            // removed.
            hideSnoozeControl(notification.getContext());
        }
    }


    /**
     * Stops the current alarm
     */
    void stopAlarm() {
        (new AlarmTask(AlarmTask.TYPE_ACTION_STOP)).start();
    }


    /**
     * Snoozes the current alarm
     */
    void snoozeAlarm() {
        (new AlarmTask(AlarmTask.TYPE_ACTION_SNOOZE)).start();
    }


    /**
     * Aborts the current active alarm
     */
    void abortActiveAlarm() {
        (new AlarmTask(AlarmTask.TYPE_ACTION_ABORT_ACTIVE_ALARM)).start();
    }


    /**
     * Cancels the active/current snooze
     */
    void cancelSnooze() {
        (new AlarmTask(AlarmTask.TYPE_ACTION_CANCEL_SNOOZE)).start();
    }


    /**
     * Triggered when the user hits button to change the alarm,
     * view the alarm and stop the alarm (via snooze control)
     */
    static void onSnoozeControl(Alarm alarm, Context context, Intent intent) {
        if (alarm != null) {
            // Actions other than the three snooze control actions are ignored.
            switch (intent.getAction()) {
                case SNOOZE_CONTROL_ACTION_CHANGE:
                    alarm.new AlarmTask(AlarmTask.TYPE_TRIGGER_CHANGE_ALARM).start();
                    launchApp(context);
                    break;
                case SNOOZE_CONTROL_ACTION_VIEW:
                    alarm.new AlarmTask(AlarmTask.TYPE_TRIGGER_VIEW_ALARM).start();
                    launchApp(context);
                    break;
                case SNOOZE_CONTROL_ACTION_STOP:
                    alarm.new AlarmTask(AlarmTask.TYPE_TRIGGER_SNOOZE_STOP).start();
                    break;
            }
        }
        else if (context != null) {
            switch (intent.getAction()) {
                case SNOOZE_CONTROL_ACTION_CHANGE:
                    launchChangeAlarm = true;
                    launchApp(context);
                    break;
                case SNOOZE_CONTROL_ACTION_VIEW:
                    launchViewAlarm = true;
                    launchApp(context);
                    break;
                case SNOOZE_CONTROL_ACTION_STOP:
                    // STOP needs no JavaScript, so the snooze is cancelled here directly.
                    LocalNotification.cancelSnooze(context);
                    hideSnoozeControl(context);
                    break;
            }
        }
    }
    /**
     * These flags are static so they outlive any Alarm instance. configureLaunch and onDestroy
     * reset them.
     */
    private static boolean launchViewAlarm = false;
    private static boolean launchChangeAlarm = false;
    private static void launchApp(Context context) {
        String packageName = context.getPackageName();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // The two flags are distinct bits, so adding them equals OR-ing them: 0x00020000 +
        // 0x20000000 = 0x20020000. Together they bring a running activity to the front instead of
        // stacking a new one.
        launchIntent.addFlags(
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT + 
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(launchIntent);
    }


    /**
     * Shows the snooze control.
     */
    static void showSnoozeControl(Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from API 26, and the builder below posts to a
            // channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.createNotificationChannel(notificationManager);
            }
            // The control is removed first, so if no snooze notification is found, or any later
            // step throws, it stays hidden.
            notificationManager.cancel(SNOOZE_CONTROL_ID);
            List<Notification> notifications = LocalNotification.getAllNotifications(context);
            // Find the snooze notification
            Notification notification = null;
            // Only the first snooze notification in the list is shown.
            for(Notification n : notifications) {
                if (n.isForSnooze()) {
                    notification = n;
                    break;
                }
            }
            if (notification != null) {
                Options options = notification.getOptions();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(options.getTriggerDate());
                // The quoted text is literal. A trigger at 07:05 gives "Snoozing: Set for 7:05
                // AM", and the AM/PM marker follows the default locale.
                SimpleDateFormat sdf = new SimpleDateFormat("'Snoozing: Set for' h:mm a");
                sdf.setTimeZone(calendar.getTimeZone());
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "de.appplant.cordova.plugin.notification.CHANNEL_ID")
                        .setDefaults(0)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentTitle(sdf.format(calendar.getTime()))
                        .setContentText(SNOOZE_CONTROL_TEXT)
                        .setNumber(0)
                        .setTicker(SNOOZE_CONTROL_TEXT)
                        .setAutoCancel(false)
                        .setOngoing(false)
                        .setColor(options.getColor());
                // A small icon of 0 means no small icon is set, so the plain icon is used. A large
                // icon is added only alongside an explicit small icon.
                if (options.getSmallIcon() == 0) {
                    builder.setSmallIcon(options.getIcon());
                }
                else {
                    builder.setSmallIcon(options.getSmallIcon());
                    builder.setLargeIcon(options.getLargeIconBitmap());
                }
                builder.setCategory(NotificationCompat.CATEGORY_ALARM);
                Intent intent = new Intent(context, AlarmSnoozeControlReceiver.class);
                intent.setAction(SNOOZE_CONTROL_ACTION_STOP);
                // Swiping the control away sends STOP, the same as the STOP button.
                builder.setDeleteIntent(PendingIntent.getBroadcast(context, SNOOZE_CONTROL_REQ_CODE_STOP_1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                intent = new Intent(context, AlarmSnoozeChangeActivity.class);
                intent.setAction(SNOOZE_CONTROL_ACTION_VIEW);
                // NO_HISTORY keeps the forwarding activity out of the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                builder.setContentIntent(PendingIntent.getActivity(context, SNOOZE_CONTROL_REQ_CODE_VIEW, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                Resources resources = context.getResources();
                String packageName = context.getPackageName();
                intent = new Intent(context, AlarmSnoozeControlReceiver.class);
                intent.setAction(SNOOZE_CONTROL_ACTION_STOP);
                // Resolves to 0 when the drawable is not in the package.
                int icon = resources.getIdentifier("ic_action_alarm_stop", "drawable", packageName);
                builder.addAction(icon, "STOP", PendingIntent.getBroadcast(context, SNOOZE_CONTROL_REQ_CODE_STOP_2, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                intent = new Intent(context, AlarmSnoozeChangeActivity.class);
                intent.setAction(SNOOZE_CONTROL_ACTION_CHANGE);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                icon = resources.getIdentifier("ic_action_alarm_snooze", "drawable", packageName);
                builder.addAction(icon, "CHANGE", PendingIntent.getActivity(context, SNOOZE_CONTROL_REQ_CODE_CHANGE, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                notificationManager.notify(SNOOZE_CONTROL_ID, builder.build());
            }
        }
        catch(Throwable e) {}
    }


    /**
     * Hides the snooze control.
     */
    static void hideSnoozeControl(Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A null context ends up in the catch, so callers may pass getNativeUtilsContext()
            // without checking it.
            notificationManager.cancel(SNOOZE_CONTROL_ID);
        }
        catch(Throwable e) {}
    }

    
    /**
     * Called when the app resumes
     */
    public void onAppResume() {
        // ASYNC
        (new AlarmTask(AlarmTask.TYPE_APP_RESUME)).start();
    }


    /**
     * Called when the plugin is destroyed
     */
    public void onDestroy() {
        // Clear current alarm
        clearAlarmHelper();
        // Some cleanup
        launchViewAlarm = false;
        // The static flags are cleared so that a later launch is not reported as a view or change
        // request.
        launchChangeAlarm = false;
    }


    /**
     * Tries to enable display-on for alarms
     */
    private void tryEnableScreenKeepOn(Context context) {
        List<Notification> notifications = LocalNotification.getAllNotifications(context);
        // The screen is kept on while any local notification exists, scheduled or shown.
        if (notifications.size() > 0) {
            // Keep screen on
            (new ScreenTask(true)).startTask();
        }
    }

    
    /**
     * Tries to disable display-on for alarms
     */
    private void tryDisableScreenKeepOn(Context context) {
        List<Notification> notifications = LocalNotification.getAllNotifications(context);
        if (notifications.size() <= 0) {
            // Let screen off
            (new ScreenTask(false)).startTask();
        }
    }


    /**
     * Enables playing the alarm sound.
     */
    private synchronized void enablePlaySound() {
        this.playAlarmSound = true;
    }


    /**
     * Plays the alarm sound.
     */
     synchronized void playSound() {
        (new AlarmTask(AlarmTask.TYPE_PLAY_SOUND)).start();
    }


    /**
     * Stops the alarm sound.
     */
     synchronized void stopSound() {
        (new AlarmTask(AlarmTask.TYPE_STOP_SOUND)).start();
    }


    /**
     * Triggers the Media setAlarmNotification function.
     * Called from the AlarmTask @TYPE_TRIGGER_PLAY
     */
    private void mediaSetAlarmNotification() {
        Media media = this.mediaRef.get();
        if (media != null) {
            // Both arguments are passed as null.
            media.setAlarmNotification(null, null);
        }
    }


    /**
     * Triggers the Media clearAlarmNotification function.
     */
    private void mediaClearAlarmNotification() {
        Media media = this.mediaRef.get();
        if (media != null) {
            media.clearAlarmNotification();
        }
    }



    // -----------------------------------------------------------------------------------
    // RUNNABLE CLASSES
    // -----------------------------------------------------------------------------------

    /**
     * Helper class to run state changes related with alarms
     */
    private final class AlarmTask implements Runnable {
        static final int TYPE_SAVE_ALARMS = 1;
        static final int TYPE_APP_RESUME = 2;
        static final int TYPE_TRIGGER_PLAY = 3;
        static final int TYPE_TRIGGER_SNOOZE_STOP = 4;
        static final int TYPE_TRIGGER_VIEW_ALARM = 5;
        static final int TYPE_TRIGGER_CHANGE_ALARM = 6;
        static final int TYPE_ACTION_STOP = 7;
        static final int TYPE_ACTION_SNOOZE = 8;
        static final int TYPE_ACTION_ABORT_ACTIVE_ALARM = 9;
        static final int TYPE_ACTION_CANCEL_SNOOZE = 10;
        static final int TYPE_PLAY_SOUND = 11;
        static final int TYPE_STOP_SOUND = 12;

        int type;
        JSONArray data;

        AlarmTask(int type) {
            this.type = type;
        }
        AlarmTask(int type, JSONArray data) {
            this(type);
            this.data = data;
        }

        public void start() {
            // Before setupAlarm has created the handler, the task is discarded and never runs.
            if (Alarm.this.handler != null) {
                Alarm.this.handler.post(this);
            }
        }

        @Override
        public void run() {
            switch(this.type) {
                case TYPE_SAVE_ALARMS:
                    runSaveAlarms();
                    break;
                case TYPE_APP_RESUME:
                    runAppResume();
                    break;
                case TYPE_TRIGGER_PLAY:
                    runTriggerPlay();
                    break;
                case TYPE_TRIGGER_SNOOZE_STOP:
                    runTriggerSnoozeStop();
                    break;
                case TYPE_TRIGGER_VIEW_ALARM:
                    runTriggerViewAlarm();
                    break;
                case TYPE_TRIGGER_CHANGE_ALARM:
                    runTriggerChangeAlarm();
                    break;
                case TYPE_ACTION_STOP:
                    runActionStop();
                    break;
                case TYPE_ACTION_SNOOZE:
                    runActionSnooze();
                    break;
                case TYPE_ACTION_ABORT_ACTIVE_ALARM:
                    runActionAbortActiveAlarm();
                    break;
                case TYPE_ACTION_CANCEL_SNOOZE:
                    runActionCancelSnooze();
                    break;
                case TYPE_PLAY_SOUND:
                    runPlaySound();
                    break;
                case TYPE_STOP_SOUND:
                    runStopSound();
                    break;
            }
        }

        void runSaveAlarms() {
            Context context = getNativeUtilsContext();
            if (context != null) {
                // Saving replaces every alarm. An empty array leaves none scheduled and lets the
                // screen turn off. Both ScreenTasks post to the UI thread in order, so a non-empty
                // save ends with the screen kept on.
                LocalNotification.cancelAll(context);
                // Let screen off
                (new ScreenTask(false)).startTask();
                if (data.length() > 0) {
                    // Keep screen on
                    (new ScreenTask(true)).startTask();
                    LocalNotification.schedule(context, data);
                    sendToMainCallback("SAVED");
                    showSnoozeControl(context);
                }
            }
        }
        /**
         * Runs on resume to refresh the snooze control and the keep-screen-on state.
         */
        void runAppResume() {
            Context context = getNativeUtilsContext();
            if (context != null) {
                LocalNotification.clearAll(context);
                showSnoozeControl(context);
                tryEnableScreenKeepOn(context);
            }
        }
        void runTriggerPlay() {
            // Update "alarm" stuff on the JavaScript side
            mediaClearAlarmNotification();
            // The old alarm state is cleared before the new one is set. enablePlaySound only
            // permits the sound; it starts when playSound runs.
            mediaSetAlarmNotification();
            enablePlaySound();
            sendToMainCallback("PLAY");
            hideSnoozeControl(getNativeUtilsContext());
        }
        void runTriggerSnoozeStop() {
            sendToMainCallback("SNOOZE_STOP");
        }
        void runTriggerViewAlarm() {
            sendToMainCallback("SHOW_SAVED");
        }
        void runTriggerChangeAlarm() {
            sendToMainCallback("SHOW_SET");
        }
        void runActionStop() {
            abortedNotification = null;
            endAction();
            // Clear "alarm" stuff on the JavaScript side
            mediaClearAlarmNotification();
            sendToMainCallback("STOP");
            // Hide the snooze control and let the screen off if required
            Context context = getNativeUtilsContext();
            if (context != null) {
                hideSnoozeControl(context);
                tryDisableScreenKeepOn(context);
            }
        }
        void runActionSnooze() {
            // Schedule snooze for the current or else the aborted alarm
            if (currentNotification != null) {
                LocalNotification.scheduleSnooze(currentNotification);
            }
            else if (abortedNotification != null) {
                LocalNotification.scheduleSnooze(abortedNotification);
            }
            abortedNotification = null;
            endAction();
            // Clear "alarm" stuff on the JavaScript side
            mediaClearAlarmNotification();
            sendToMainCallback("SNOOZE");
            // Refresh snooze control
            showSnoozeControl(getNativeUtilsContext());
        }
        void runActionAbortActiveAlarm() {
            // Remember the aborted alarm
            abortedNotification = currentNotification;
            endAction();
            // Clear "alarm" stuff on the JavaScript side
            mediaClearAlarmNotification();
            // Update snooze control
            hideSnoozeControl(getNativeUtilsContext());
        }
        void runActionCancelSnooze() {
            // Disable snooze
            Context context = getNativeUtilsContext();
            if (context != null) {
                LocalNotification.cancelSnooze(context);
                hideSnoozeControl(context);
                tryDisableScreenKeepOn(context);
            }
        }

        // Clear or cancel the current notification and forget it
        void endAction() {
            // Dropped so that a later playSound cannot show an alarm that has already ended.
            noSoundNotification = null;
            if (currentNotification != null) {
                // Repeating notifications are only cleared,
                // others are cancelled
                try {
                    if (currentNotification.isRepeating()) {
                        currentNotification.clear();
                    }
                    else {
                        currentNotification.cancel();
                    }
                }
                catch(Throwable e) {}
                // Nulled even if clear or cancel threw, so an ended alarm is never handled twice.
                currentNotification = null;
            }
        }
        
        void runPlaySound() {
            // Show the triggered notification without its own sound
            if (noSoundNotification != null) {
                // Nulled right away, so the triggered notification is shown at most once.
                noSoundNotification.showWithoutSound();
                noSoundNotification = null;
            }
            // Play "alarm"
            if (playAlarmSound) {
                // Any previous player is released before a new one is made, so repeated play calls
                // never stack players.
                if (alarmSound != null) {
                    alarmSound.stop();
                    alarmSound.release();
                    alarmSound = null;
                }
                Context context = getNativeUtilsContext();
                if (context != null) {
                    alarmSound = MediaPlayer.create(context, alarmSoundId);
                    alarmSound.setLooping(true);
                    alarmSound.start();
                }
            }
        }

        /**
         * The player is released even when playing was not enabled. After this, only a new trigger
         * lets playSound play again.
         */
        void runStopSound() {
            // Stop "alarm"
            if (playAlarmSound) {
                playAlarmSound = false;
            }
            if (alarmSound != null) {
                alarmSound.stop();
                alarmSound.release();
                alarmSound = null;
            }
        }
    }



    /**
     * Helper class to keep the screen on or let it off
     */
    private final class ScreenTask implements Runnable {
        private final Activity activity;
        private final boolean keepOn;
        /**
         * The activity is captured at construction; if the plugin is gone, the task does nothing.
         */
        ScreenTask(boolean keepOn) {
            NativeUtils nativeUtils = Alarm.this.nativeUtilsRef.get();
            this.activity = (nativeUtils != null) ? nativeUtils.cordova.getActivity() : null;
            this.keepOn = keepOn;
        }
        void startTask() {
            if (this.activity != null) {
                // Window flags must change on the UI thread. If this is called on the UI thread,
                // it runs at once.
                this.activity.runOnUiThread(this);
            }
        }
        @Override
        public void run() {
            if (this.activity != null) {
                if (this.keepOn) {
                    this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                else {
                    this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
    }
}
