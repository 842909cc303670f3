/*
 * Bridges a Cordova web page to Android features: execute maps each action string either to a
 * method here or to the media, Facebook, ad or alarm helper created in initialize, and each reply
 * goes back through the CallbackContext that came with that action. Slow work (logcat reads,
 * download queries, HTTP requests, push registration) runs on the Cordova thread pool or on a new
 * thread, and replies from there or from the UI thread. Static fields hold the WebView, the push
 * callback, a pending remote notification, the alarm and launch flags. This lets the static entry
 * points, which need no plugin instance, reach the running page or leave data for it. Helpers must
 * exist before pluginInitialize runs, and the lifecycle callbacks pause, resume and tear down the
 * helpers and the orientation listener.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.example.android.uamp.MusicService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import de.appplant.cordova.plugin.localnotification.LocalNotification;
import de.appplant.cordova.plugin.notification.Notification;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeUtils extends CordovaPlugin {
    public static final String TAG = "NativeUtils";
    /**
     * Identifier of the notification channel; createNotificationChannel looks it up by this same
     * string and registers it only when it is absent.
     */
    public static final String CHANNEL_ID = "com.renlelix.mobile.plugins.nativeutils.CHANNEL_ID";
    public void handleServiceMessage(int id) {}

    // ******** PRIVATE VARIABLES
    private static final int PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_STORAGE = 1000;
    /**
     * Guards the check-and-set of ignoreGetNextLogCall, so two getNextLog calls cannot both start
     * a logcat read.
     */
    private static final Object LOG_SYNC = new Object();
    /**
     * Guards orientationCallbackContext, which the sensor callback reads while the enable and
     * disable helpers may change it from other threads.
     */
    private static final Object ORIENTATION_SYNC = new Object();
    /**
     * Held for the whole of each push task, including the register retry sleeps, so a register and
     * an unregister never overlap.
     */
    private static final Object PUSH_SYNC = new Object();
    private Activity cordovaActivity;
    private Media media;
    private FacebookManager fbManager;
    private AdManager adManager;
    /**
     * Static so the static entry points can tell whether a page is running; onDestroy sets it to
     * null, after which isActive returns false and onReceiveRemoteNotification stores messages
     * instead of sending them.
     */
    private static CordovaWebView cordovaWebView;
    /**
     * Weak reference to the overlay layout built by configureParentView; null means no overlay has
     * been built since the last initialize.
     */
    private static WeakReference<RelativeLayout> parentViewRef = null;
    /**
     * Queue of logcat lines from this process, filled by ReadLogsTask and handed out oldest first,
     * one per getNextLog call.
     */
    private ArrayList<String> logList;
    /**
     * True while a getNextLog request is being served; any further call fails at once with an
     * empty error until the flag is cleared.
     */
    private boolean ignoreGetNextLogCall;
    /**
     * Kept open with keep-callback results, so the page gets the device token and every later
     * message on the callback it passed to registerForPush.
     */
    private static CallbackContext pushCallbackContext;
    /**
     * Latest remote notification that arrived with no page ready to take it; a newer one
     * overwrites it, and registerForPush delivers and clears it.
     */
    private static Bundle remoteNotification = null;
    /**
     * Notification that launched the app; hasLocalNotification hands it to the alarm helper when
     * it configures the launch.
     */
    private static Notification alarmNotification = null;
    /**
     * Launch flags are set by the static notification entry points, and hasLocalNotification reads
     * and resets them once.
     */
    private static boolean launchedByRemoteNotification = false;
    private static boolean launchedByAlarmNotification = false;
    private static boolean launchedByDownloadNotification = false;
    /**
     * Starts true and is false only between pluginInitialize or onResume and the next onPause or
     * onDestroy.
     */
    private static boolean inBackground = true;
    private RenleLixOrientationEventListener orientationEventListener;
    private CallbackContext orientationCallbackContext;
    /**
     * Static so the static alarm entry points can reach it; onDestroy sets it to null, after which
     * onStopAlarm does nothing and onSnoozeAlarm falls back to LocalNotification.
     */
    private static Alarm alarm = null;


    // *******************************
    // *******************************
    // *******************************
    @Override
    public void initialize( CordovaInterface cdv, CordovaWebView wv ) {
        // Every helper is created here because pluginInitialize and the lifecycle callbacks call
        // into media, adManager, fbManager and alarm directly.
        cordovaActivity = cdv.getActivity();

        // set the station_id user property
        FirebaseAnalytics.getInstance(cordovaActivity).setUserProperty("station_id", NativeUtils.getRenleLixStationId(cordovaActivity));

        // Reset so configureParentView builds a new overlay around this WebView instead of keeping
        // one from an earlier initialize.
        parentViewRef = null;
        cordovaWebView = wv;
        media = new Media();
        media.initialize(cdv, this);

        // Alarm is given the media helper, so media has to be created before it.
        alarm = new Alarm(this, media);

        fbManager = new FacebookManager();
        fbManager.initialize(cdv, this);

        adManager = new AdManager();
        adManager.initialize(cdv);

        super.initialize(cdv, wv);
    }


    // *******************************
    // *******************************
    // *******************************
    protected void pluginInitialize() {
        // The overlay is built first because getParentView reads its weak reference, and the ad
        // helper needs that layout two lines below.
        configureParentView(cordovaActivity, cordovaWebView);

        media.pluginInitialize();
        adManager.pluginInitialize(getParentView());

        // From here the page counts as in the foreground for isInBackground.
        inBackground = false;

        ignoreGetNextLogCall = false;
        orientationCallbackContext = null;
        // The listener is created disabled; enableOrientationListenerHelper starts it only once
        // there is a callback to report to.
        orientationEventListener = new RenleLixOrientationEventListener();

        // Both storage permissions are checked; if either is missing, both are requested together
        // with the code that onRequestPermissionResult later receives.
        if (PermissionHelper.hasPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) &&
            PermissionHelper.hasPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // the app has already permission to read/write the external storage
        }
        else {
            // permission required
            PermissionHelper.requestPermissions(this, PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_STORAGE,
                    new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE });
        }

        Log.d(TAG, "class exists: " + MusicService.class.getName());
    }


    // *******************************
    // *******************************
    // *******************************
    @Override
    public boolean execute( String action, JSONArray data, CallbackContext callbackContext )
        throws JSONException
    {
        // Only registerForPush can change this; every other action, including an unknown one,
        // returns true.
        boolean success = true;

        // Some actions reply at once, some reply later from another thread, and forceCrash,
        // enableAutoplay, clearCookies, logoutAll and any unknown action send no result at all.
        switch (action) {
            case "getNextLog":
                getNextLog(callbackContext);
                break;

            case "forceCrash":
                forceCrash();
                break;

            case "moveAppToBackground":
                moveAppToBackground(callbackContext);
                break;

            case "xhrSend":
                // Each request gets a new task; the reply is sent later from the UI thread.
                new XhrSendTask().prepareAndStart(cordovaActivity, data, callbackContext);
                break;

            case "formatTimestamp":
                formatTimestamp(data, callbackContext);
                break;

            case "enableAutoplay":
                enableAutoplay();
                break;

            // This action, like updateNowPlayingTitle, setMediaControlsLock and
            // setContentManagerData below, does no native work and only answers an empty success.
            case "removeMediaControls":
                callbackContext.success("");
                break;

            case "getVersionNumber":
                getVersionNumber(callbackContext);
                break;

            case "getPackageName":
                getPackageName(callbackContext);
                break;

            case "updateNowPlayingTitle":
                callbackContext.success("");
                break;

            case "clearCookies":
                // Lollipop added the removal methods that take a callback; null means no
                // completion notice. Earlier versions use the older synchronous calls.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().removeAllCookies(null);
                    CookieManager.getInstance().removeSessionCookies(null);
                }
                else {
                    //noinspection deprecation
                    CookieManager.getInstance().removeAllCookie();
                    CookieManager.getInstance().removeSessionCookie();
                }
                break;


            case "loadExternalSettings":
                loadExternalSettings(callbackContext);
                break;

            case "saveExternalSettings":
                saveExternalSettings(data, callbackContext);
                break;

            case "processPodcastDownloads":
                processPodcastDownloads(data, callbackContext);
                break;

            case "setMediaControlsLock":
                callbackContext.success("");
                break;

            case "setContentManagerData":
                callbackContext.success("");
                break;

                // MEDIA
            case "initMediaWithURL":
                media.initMediaWithUrl(data, callbackContext);
                break;

            case "initMediaForRecording":
                media.initMediaForRecording(data, callbackContext);
                break;

            case "hasMicrophonePermission":
                media.hasMicrophonePermission(data, callbackContext);
                break;

            case "broadcastMediaCurrentStatus":
                media.broadcastMediaCurrentStatus(data, callbackContext);
                break;

            case "setEnableMediaResumeInBackground":
                media.setEnableMediaResumeInBackground(data, callbackContext);
                break;

            case "getMediaURL":
                media.getMediaUrl(data, callbackContext);
                break;

            case "updateMediaNowPlaying":
                media.updateMediaNowPlaying(data, callbackContext);
                break;

            case "enableMediaRemoteControls":
                media.enableMediaRemoteControls(data, callbackContext);
                break;

            case "playMedia":
                media.playMedia(data, callbackContext);
                break;

            case "recordMedia":
                media.recordMedia(data, callbackContext);
                break;

            case "pauseMedia":
                media.pauseMedia(data, callbackContext);
                break;

            case "stopMedia":
                media.stopMedia(data, callbackContext);
                break;

            case "seekMedia":
                media.seekMedia(data, callbackContext);
                break;

            case "destroyMedia":
                media.destroyMedia(data, callbackContext);
                break;

            // FACEBOOK
            case "fbLogin":
                fbManager.fbLogin(data, callbackContext);
                break;

            case "fbGraphAPI":
                fbManager.fbGraphApi(data, callbackContext);
                break;

            case "logoutAll":
                fbManager.logout();
                break;

            case "enableOrientationListener":
                enableOrientationListener(callbackContext);
                break;

            case "disableOrientationListener":
                disableOrientationListener(callbackContext);
                break;

            case "getBatteryOptimization":
                getBatteryOptimization(callbackContext);
                break;

            case "showBatteryOptimizationDialog":
                showBatteryOptimizationDialog(callbackContext);
                break;

            case "copyToClipboard":
                copyToClipboard(data, callbackContext);
                break;

            case "registerForPush":
                // The false result is returned from execute; the callback has already received the
                // exception text.
                success = registerForPush(data, callbackContext);
                break;

            case "unregisterFromPush":
                unregisterFromPush(data, callbackContext);
                break;

            case "getNotificationStatus":
                getNotificationStatus(callbackContext);
                break;

            case "hasLocalNotification":
                hasLocalNotification(callbackContext);
                break;

            case "openAppSettings":
                openAppSettings(callbackContext);
                break;

            case "setupAlarm":
                alarm.setupAlarm(data, callbackContext);
                break;

            case "saveAlarms":
                alarm.saveAlarms(data, callbackContext);
                break;

            case "clearAlarm":
                alarm.clearAlarm(data, callbackContext);
                break;

            case "getAlarmTimezone":
				alarm.getAlarmTimezone(data, callbackContext);
				break;

            case "stopAlarm":
                stopAlarm(callbackContext);
                break;

            case "snoozeAlarm":
                snoozeAlarm(callbackContext);
                break;

            case "abortActiveAlarm":
                abortActiveAlarm(callbackContext);
                break;

            case "cancelSnooze":
                cancelSnooze(callbackContext);
                break;

            case "playAlarmSound":
                playAlarmSound(callbackContext);
                break;

            case "stopAlarmSound":
                stopAlarmSound(callbackContext);
                break;

            // ADMOB
            case "loadBannerAd":
                adManager.loadBannerAd(data, callbackContext);
                break;

            case "showBannerAd":
                adManager.showBannerAd(data, callbackContext);
                break;

            case "hideBannerAd":
                adManager.hideBannerAd(data, callbackContext);
                break;

            default:
                break;
        }

        return success;
    }


    // *******************************
    // *******************************
    // *******************************
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result, whatever its request code, is also passed to the Facebook helper.
        super.onActivityResult(requestCode, resultCode, intent);
        fbManager.onActivityResult(requestCode, resultCode, intent);
    }


    // *******************************
    // *******************************
    // *******************************
    @Override
    public void onResume( boolean multitasking ) {
        super.onResume(multitasking);
        alarm.onAppResume();
        // Passing null keeps the callback saved before onPause; the sensor restarts only if such a
        // callback exists.
        enableOrientationListenerHelper(null);
        media.onAppResume();
        adManager.onAppResume();
        inBackground = false;
    }


    // *******************************
    // *******************************
    // *******************************
    @Override
    public void onPause( boolean multitasking ) {
        inBackground = true;
        media.onAppPause();
        adManager.onAppPause();

        // false keeps the callback, so onResume can restart the sensor for the same page callback;
        // only the sensor is stopped here.
        disableOrientationListenerHelper(false);

        super.onPause(multitasking);
    }

    // *******************************
    // *******************************
    // *******************************
    @Override
    public void onDestroy() {
        inBackground = true;
        media.onDestroy();
        alarm.onDestroy();
        // With null, the static alarm entry points skip or fall back instead of using this
        // destroyed instance.
        alarm = null;
        adManager.onDestroy();
        // The launch flags are static and would otherwise carry over into the next plugin
        // instance.
        clearLaunchFlags();
        disableOrientationListenerHelper(true);
        // After this, isActive returns false and incoming remote notifications are stored rather
        // than sent.
        cordovaWebView = null;
        super.onDestroy();
    }

    // *******************************
    // *******************************
    // *******************************
    @Override
    public void onReset() {
        media.onReset();
        // A page reset drops the orientation callback, so the reloaded page gets no orientation
        // results until it enables the listener again.
        disableOrientationListenerHelper(true);
    }

    // *******************************
    // *******************************
    // *******************************
    public static Boolean dispatchKeyEvent(CordovaWebView webView, KeyEvent event) {
        // Stays null unless some plugin answers the dispatchKeyEvent message with Boolean.TRUE;
        // the test compares by reference, and an autoboxed true is that same object.
        Boolean result = null;

        if (webView != null) {
            if (webView.getPluginManager().postMessage("dispatchKeyEvent", event) == Boolean.TRUE)
                result = Boolean.TRUE;
        }
        // return null to let the default activity implementation continue handling the event
        return result;
    }

    // *******************************
    // *******************************
    // *******************************
    public Object onMessage(String id, Object data) {
        // Whatever message this plugin receives, the media helper alone decides the reply.
        return media.onMessage(id, data);
    }

    // *******************************
    // *******************************
    // *******************************
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
            throws JSONException {

        // Only the media helper sees permission results, including the result of the storage
        // request made in pluginInitialize.
        media.onRequestPermissionResult(requestCode, permissions, grantResults);
    }


    // *******************************
    // *******************************
    // *******************************
    public static void configureParentView(Activity activity, CordovaWebView webView) {
        // Runs its body once per reset of parentViewRef. The activity's content view becomes a
        // full-size RelativeLayout with the WebView centered in it, so other views can be added
        // beside the WebView.
        if (parentViewRef == null) {
            // get the current webview
            View engineView = webView.getView();

            // check if the webview's parent exists.
            ViewGroup parent = (ViewGroup)engineView.getParent();
            // A view can have only one parent, so the WebView is detached first; addView would
            // throw otherwise.
            if (parent != null)
                parent.removeView(engineView);

            // create the overlay view
            RelativeLayout overlayView = new RelativeLayout(activity);
            overlayView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // center the web view
            RelativeLayout.LayoutParams engineParams = new RelativeLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            engineParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            engineView.setLayoutParams(engineParams);

            // add the webview to the overlay
            overlayView.addView(engineView);

            // add the overlay view to the activity
            activity.setContentView(overlayView);

            // keep a weak reference to the parent view
            parentViewRef = new WeakReference<>(overlayView);
        }
    }

    /**
     * Needs configureParentView to have run, since parentViewRef is null before that; returns null
     * once the overlay has been collected.
     */
    public static RelativeLayout getParentView() {
        return parentViewRef.get();
    }


	// *******************************
	// *******************************
	// *******************************
    public static String getResXmlString(Context context, String resName) {
        // The name is looked up as a string resource of the app's package. getIdentifier gives 0
        // for an unknown name, getString then throws, and the catch turns that into a null result.
        String result = null;

        try {
            result = context.getString(context.getResources().getIdentifier(resName, "string", context.getPackageName()));
        }
        catch (Throwable te) {
        }

        return result;
    }

    public static String getRenleLixFirebasePackageName(Context context) {
        String firebasePackageName = NativeUtils.getResXmlString(context, "renlelix_firebase_package_name");
        // An absent resource gives an empty string, so callers never receive null.
        if (firebasePackageName == null)
            firebasePackageName = "";
        return firebasePackageName;
    }

    public static String getRenleLixStationId(Context context) {
        String stationId = NativeUtils.getResXmlString(context, "renlelix_station_id");
        // An absent resource gives "0"; initialize sends this value as the station_id analytics
        // property.
        if (stationId == null)
            stationId = "0";
        return stationId;
    }


    // *******************************
    // *******************************
    // *******************************
    public static boolean isInBackground() { return inBackground; }

    /**
     * True from initialize until onDestroy, judged only by the static WebView reference.
     */
    public static boolean isActive() {
        return (cordovaWebView != null);
    }


    // *******************************
    // *******************************
    // *******************************
    private void moveAppToBackground(CallbackContext callbackContext) {
        // The move is posted to the UI thread, and success is sent without waiting for it; true
        // moves the task even when this activity is not its root.
        cordovaActivity.runOnUiThread(new Runnable() {
            public void run() {
                cordovaActivity.moveTaskToBack(true);
            }
        });

        callbackContext.success("");
    }


	// *******************************
	// *******************************
	// *******************************
    private final class ReadLogsTask implements Runnable {
        /**
         * Set by getNextLog before the task is queued; the task sends it exactly one result.
         */
        CallbackContext callbackContext;

        @Override
        public void run() {
            // read all existing logs from logcat and save them in the logList
            try {
                // logcat's line format includes the pid, so a plain substring test keeps this
                // process's lines and also any other line that contains the same digits.
                String pid = Integer.toString(android.os.Process.myPid());
                // -d dumps the current buffer and exits, so the read loop ends at the end of the
                // stream.
                Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()), 4 * 1024);
                String log;

                while ( (log = bufferedReader.readLine()) != null ) {
                    // skip logs from the `NuCachedSource2` library and keep only logs from this process
                    if (!log.contains("NuCachedSource2") && log.contains(pid))
                        logList.add(log);
                }
                bufferedReader.close();
                process.waitFor();
            }
            catch (Throwable te) {
            }


            // clear the logs from logcat and drain the process output
            try {
                // -c empties the logcat buffer, so the next read returns only lines logged after
                // this one; the output is read to its end before waitFor.
                Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-c"});
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()), 4 * 1024);
                String log;

                while ( (log = bufferedReader.readLine()) != null ) {
                    // intentionaly empty
                }
                bufferedReader.close();
                process.waitFor();
            }
            catch (Throwable te) {
            }


            // return the first log to the callback context
            try {
                // When no line matched, the page gets an empty error, meaning no log line is
                // available.
                if (logList.size() > 0)
                    callbackContext.success(logList.remove(0));
                else
                    callbackContext.error("");
            }
            catch (Throwable te) {
            }


            // allow the `getNextLog` method to be called again
            ignoreGetNextLogCall = false;
        }
    }


    // *******************************
    // *******************************
    // *******************************
    private void getNextLog(CallbackContext callbackContext) {
        // don't allow the method to be called again before the log reading is finished
        {
            // Only one request is served at a time, so ReadLogsTask never fills logList while this
            // method takes from it.
            synchronized (LOG_SYNC)
            {
                if (ignoreGetNextLogCall) {
                    callbackContext.error("");
                    return;
                }

                // don't allow the method to be called again
                ignoreGetNextLogCall = true;
            }


            // create the log list if needed
            if (logList == null)
                logList = new ArrayList<String>();


            // if there are logs in the queue than just return the first one to the user
            if (logList.size() > 0) {
                // Queued lines are served without touching logcat, and a new read starts only when
                // the queue is empty. Example: a read that finds 3 lines returns the first, and
                // the next two calls get the other 2.
                callbackContext.success(logList.remove(0));

                // allow the method to be called again
                ignoreGetNextLogCall = false;
                return;
            }


            // there are no queued logs -- read them on a worker thread
            ReadLogsTask task = new ReadLogsTask();
            task.callbackContext = callbackContext;
            // The flag stays set until the worker has replied, so calls made in the meantime get
            // an error.
            cordova.getThreadPool().execute(task);
        }
    }


    // *******************************
    // *******************************
    // *******************************
    private void forceCrash() {
        // Posted to the main thread, so it is thrown after the plugin call returns (even when the
        // call itself came on the main thread) and nothing catches it.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> { throw new RuntimeException("Crash forced by the page"); });
    }


    // *******************************
    // *******************************
    // *******************************
    private void formatTimestamp(JSONArray data, CallbackContext callbackContext)
        throws JSONException
    {
        // Argument 0 is in seconds; times 1000 gives the milliseconds Date expects, e.g.
        // 1500000000 becomes 1500000000000. The multiply is done in long, so it does not overflow
        // int.
        Date date = new Date(data.getLong(0) * 1000L);
        // Argument 1 is a SimpleDateFormat pattern such as "yyyy-MM-dd", applied in the default
        // locale and time zone; an invalid pattern throws IllegalArgumentException out of execute.
        SimpleDateFormat sdf = new SimpleDateFormat(data.getString(1));
        PluginResult result = new PluginResult(PluginResult.Status.OK, sdf.format(date));
        callbackContext.sendPluginResult(result);
    }


    // *******************************
    // *******************************
    // *******************************
    private void enableAutoplay() {
        // webView here is the field inherited from CordovaPlugin. Its settings are changed on the
        // UI thread, and the cast needs the engine's view to be an android.webkit.WebView.
        cordovaActivity.runOnUiThread(new Runnable() {
            @SuppressWarnings("deprecation")
            public void run() {
                WebView wv = (WebView)webView.getEngine().getView();
                wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
                Log.d(TAG, "[NativeUtils] setMediaPlaybackRequiresUserGesture=false");
            }
        });
    }


    // *******************************
    // *******************************
    // *******************************
    private void getVersionNumber(CallbackContext callbackContext) {
        // Replies with versionName from the package info; any failure replies success with "0"
        // rather than an error.
        try {
            PackageManager manager = cordovaActivity.getPackageManager();
            PackageInfo info = manager.getPackageInfo( cordovaActivity.getPackageName(), 0 );
            callbackContext.success(info.versionName);
        }
        catch (Throwable te) {
            callbackContext.success("0");
        }
    }


    // *******************************
    // *******************************
    // *******************************
    private void getPackageName(CallbackContext callbackContext) {
        // The reply is the app's user-visible label, not its package id; any failure replies
        // success with "0".
        try {
            PackageManager packageManager = cordovaActivity.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(cordovaActivity.getPackageName(), 0);
            String appLabel = packageManager.getApplicationLabel(applicationInfo).toString();
            callbackContext.success(appLabel);
        }
        catch (Throwable te) {
            callbackContext.success("0");
        }
    }


    // *******************************
    // *******************************
    // *******************************
	private void loadExternalSettings(CallbackContext callbackContext) {
		// Reads settings.dat from the package folder and replies with its whole text. Replies "not
		// readable" when storage is not mounted, and "cannot read from file" when opening or
		// reading fails, for example when the file does not exist.
		FileInputStream is = null;

		try {
			if (!isExternalStorageReadable()) {
				callbackContext.error("not readable");
				return;
			}

			// get the settings file on the external storage
			File file = getSettingsFile();

			// read the file line by line
			is = new FileInputStream(file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder stringBuilder = new StringBuilder();
			String line;

			while ( (line = reader.readLine()) != null ) {
				stringBuilder.append(line);
				// A newline is added after each line, so content without a final newline comes
				// back with one, and an empty file gives an empty string; decoding uses the
				// platform default charset.
				stringBuilder.append("\n");
			}

			// return the content
            callbackContext.success(stringBuilder.toString());
		}
		catch (Throwable te) {
            // The catch closes the stream and returns early, so the close after the try runs only
            // on success.
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable te_ignore) {
                }
            }

            callbackContext.error("cannot read from file");
			return;
		}

        if (is != null) {
            try {
                is.close();
            }
            catch (Throwable te_ignore) {
            }
        }
	}


    // *******************************
    // *******************************
    // *******************************
	private void saveExternalSettings(JSONArray data, CallbackContext callbackContext) {
		// Argument 0 becomes the whole content of settings.dat and replaces what was there; a
		// missing argument writes an empty file.
		FileOutputStream os = null;

		try {
			// Writing needs MEDIA_MOUNTED exactly; read-only media, which the read path accepts,
			// is refused here.
			if (!isExternalStorageWritable()) {
				callbackContext.error("not writeable");
				return;
			}


			// get the settings file on the external storage
            File file = getSettingsFile();
            file.setReadable(true);
            file.setWritable(true);

            String fileData = "";
            if (data.length() > 0)
                fileData = data.getString(0);

            // open the file to write
            os = new FileOutputStream(file);
            // getBytes uses the platform default charset, the same one loadExternalSettings
            // decodes with.
            os.write(fileData.getBytes());

            // Success is sent before the stream is closed below.
            callbackContext.success("");
		}
		catch (Throwable te) {
            if (os != null) {
                try {
                    os.close();
                } catch (Throwable te_ignore) {
                }
            }

            callbackContext.error("cannot write to file");
            return;
		}

        if (os != null) {
            try {
                os.close();
            }
            catch (Throwable te_ignore) {
            }
        }
	}


    // *******************************
    // *******************************
    // *******************************
	private boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}


    // *******************************
    // *******************************
    // *******************************
	private boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
	}


    // *******************************
    // *******************************
    // *******************************
	private File getSettingsFile() throws Exception {
		// the settings are kept in a folder named after the package on the external storage
		File docsFolder = new File(Environment.getExternalStorageDirectory() + File.separator + cordovaActivity.getPackageName());

        if (docsFolder.exists() && !docsFolder.isDirectory())  {
            // file exists and is not a folder -- delete it
            docsFolder.delete();
        }

        // mkdirs does nothing when the folder already exists; if it cannot be created, opening the
        // file fails and the caller replies with its error text.
        docsFolder.mkdirs();

		// Resulting path: <external storage root>/<package name>/settings.dat.
		return new File(docsFolder.getAbsolutePath(), "settings.dat");
	}


    // *******************************
    // *******************************
    // *******************************
    private final class PodcastDownloadsTask implements Runnable {
        /**
         * JSON keys of each podcast entry; the page sends entries with these keys and this task
         * updates them in place.
         */
        private static final String PROGRESS = "progress";
        private static final String REMOVE = "remove";
        private static final String DOWNLOAD_ID = "download_id";
        private static final String FILENAME = "filename";
        private static final String URL = "url";
        private static final String DESCRIPTION = "description";
        private static final String DOWNLOAD_URL = "download_url";
        /**
         * Argument 0 must be an array of entry objects; those same objects are changed and the
         * whole array is sent back.
         */
        JSONArray data;
        CallbackContext callbackContext;

        @Override
        public void run() {
            // get the manager and all the data we need for the queries
            DownloadManager downloadManager = (DownloadManager)cordovaActivity.getSystemService(Context.DOWNLOAD_SERVICE);
            JSONArray array = data.optJSONArray(0);
            String downloadId;

            // A throw inside the loop stops it and leaves later entries as they came, yet the
            // array is still sent back below.
            try {
                // go through all the podcast info in the request
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);

                    // Each entry is handled by the first of three cases that applies: with no
                    // download_id a download is started; with remove true it is cancelled;
                    // otherwise its status is queried.
                    if ((downloadId = obj.optString(DOWNLOAD_ID, null)) == null) {
                        // start a new download
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(obj.optString(URL, "")));
                        request.setTitle(obj.optString(DESCRIPTION, ""));
                        request.setDestinationInExternalFilesDir(cordovaActivity, Environment.DIRECTORY_PODCASTS, obj.optString(FILENAME, ""));

                        // The new id is stored as a string so the next call, which reads it with
                        // optString, finds it; progress starts at 0.
                        obj.put(DOWNLOAD_ID, Long.toString(downloadManager.enqueue(request)));
                        obj.put(PROGRESS, 0.0);
                        continue;
                    }

                    if (obj.optBoolean(REMOVE, false)) {
                        // remove this download
                        downloadManager.remove(Long.parseLong(downloadId));
                        obj.remove(DOWNLOAD_ID);
                        continue;
                    }

                    // check status of this file
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(Long.parseLong(downloadId));

                    Cursor cursor = downloadManager.query(query);
                    // An id unknown to the download manager is reported as progress -1, the same
                    // value as a failed download.
                    if (!cursor.moveToFirst()) {
                        // no such id exists
                        obj.put(PROGRESS, -1.0);
                        cursor.close();
                        continue;
                    }

                    switch (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                        case DownloadManager.STATUS_SUCCESSFUL:
                            // download completed successfully -- get the file local uri
                            obj.put(DOWNLOAD_URL, cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                            obj.put(PROGRESS, 1.0);
                            break;

                        case DownloadManager.STATUS_FAILED:
                            // download completed with an error
                            obj.put(PROGRESS, -1.0);
                            break;

                        default:
                            // in progress -- update the progress
                            long bytesTotal = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            if (bytesTotal > 0) {
                                // clamp the progress to the 0..1 range
                                obj.put(PROGRESS, Math.max(0, Math.min(1.0f, (float)cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) / bytesTotal)));
                            }
                            break;
                    }

                    cursor.close();
                }
            }
            catch (Throwable te) {
            }

            PluginResult result = new PluginResult(PluginResult.Status.OK, array);
            callbackContext.sendPluginResult(result);
        }
    }


    // *******************************
    // *******************************
    // *******************************
    private void processPodcastDownloads(JSONArray data, CallbackContext callbackContext) {
        // The query runs on the Cordova thread pool, and the worker sends the only reply.
        PodcastDownloadsTask task = new PodcastDownloadsTask();
        task.data = data;
        task.callbackContext = callbackContext;
        cordova.getThreadPool().execute(task);
    }


    // *******************************
    // *******************************
    // *******************************
    private final class RenleLixOrientationEventListener extends OrientationEventListener {
        private static final String ORIENTATION_PORTRAIT_PRIMARY = "portrait-primary";
        private static final String ORIENTATION_LANDSCAPE_PRIMARY = "landscape-primary";
        private static final String ORIENTATION_PORTRAIT_SECONDARY = "portrait-secondary";
        private static final String ORIENTATION_LANDSCAPE_SECONDARY = "landscape-secondary";

        /**
         * Last value reported; setNewOrientation sends only when a reading maps to a different
         * value.
         */
        private String currentOrientation;

        RenleLixOrientationEventListener() {
            // SENSOR_DELAY_NORMAL is the slowest of the standard sensor rates.
            super(cordovaActivity, SensorManager.SENSOR_DELAY_NORMAL);
        }

        void initialize() {
            // An empty string matches none of the four values, so the first reading after each
            // enable is always reported.
            currentOrientation = "";
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // orientation changes between the following
            // - 60 to 120 - landscape-secondary
            // - 150 to 210 - portrait-secondary
            // - 240 to 300 - landscape-primary
            // - 330 to 30 - portrait-primary
            // angles in between keep the current orientation

            if (orientation < 180) {
                // Examples: 20 gives portrait-primary, 45 lies between ranges and changes nothing,
                // 100 gives landscape-secondary, 200 portrait-secondary, 280 landscape-primary,
                // 350 portrait-primary. The bounds are exclusive: 30, 60, 120, 150, 210, 240, 300
                // and 330 keep the current value. ORIENTATION_UNKNOWN (-1, device flat) fails the
                // >= 0 test and also changes nothing.
                if (orientation < 90) {
                    if (orientation < 30) {
                        if (orientation >= 0)
                            setNewOrientation(ORIENTATION_PORTRAIT_PRIMARY);
                    }
                    else if (orientation > 60) {
                        setNewOrientation(ORIENTATION_LANDSCAPE_SECONDARY);
                    }
                }
                else if (orientation < 120) {
                    setNewOrientation(ORIENTATION_LANDSCAPE_SECONDARY);
                }
                else if (orientation > 150) {
                    setNewOrientation(ORIENTATION_PORTRAIT_SECONDARY);
                }
            }
            else if (orientation < 270) {
                if (orientation < 210)
                    setNewOrientation(ORIENTATION_PORTRAIT_SECONDARY);
                else if (orientation > 240)
                    setNewOrientation(ORIENTATION_LANDSCAPE_PRIMARY);
            }
            else if (orientation < 300) {
                setNewOrientation(ORIENTATION_LANDSCAPE_PRIMARY);
            }
            else if (orientation > 330) {
                setNewOrientation(ORIENTATION_PORTRAIT_PRIMARY);
            }
        }

        private void setNewOrientation(String orientation) {
            // A reference comparison is enough here because every caller passes one of the four
            // constants.
            if (currentOrientation != orientation) {
                currentOrientation = orientation;

                synchronized (ORIENTATION_SYNC) {
                    if (orientationCallbackContext != null) {
                        PluginResult result = new PluginResult(PluginResult.Status.OK, currentOrientation);
                        // Keep-callback lets the same page callback receive every later change.
                        result.setKeepCallback(true);
                        orientationCallbackContext.sendPluginResult(result);
                    }
                }
            }
        }
    }


    // *******************************
    // *******************************
    // *******************************
    private void enableOrientationListener(CallbackContext callbackContext) {
        // The page gets an empty keep-callback reply at once, and later replies carry orientation
        // names. If a callback is already registered, this one is not stored and gets only this
        // first reply.
        PluginResult result = new PluginResult(PluginResult.Status.OK, "");
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

        enableOrientationListenerHelper(callbackContext);
    }


    // *******************************
    // *******************************
    // *******************************
    private void disableOrientationListener(CallbackContext callbackContext) {
        // The callback is cleared too, so onResume will not restart the sensor.
        disableOrientationListenerHelper(true);
        callbackContext.success("");
    }


    // *******************************
    // *******************************
    // *******************************
    private void enableOrientationListenerHelper(CallbackContext callbackContext) {
        synchronized (ORIENTATION_SYNC) {
            // Without a usable sensor the callback is dropped, and the page only ever receives the
            // empty first reply.
            if (!orientationEventListener.canDetectOrientation()) {
                orientationCallbackContext = null;
            } else {
                boolean enableListener = false;

                if (orientationCallbackContext != null) {
                    // there was already a listener set. keep the listener, but also enable it if it was not enabled
                    enableListener = true;
                }

                if (orientationCallbackContext == null && callbackContext != null) {
                    // there was no listener, set a new listener
                    orientationCallbackContext = callbackContext;

                    // we also have to enable it
                    enableListener = true;
                }

                // Not reached when no callback was stored and null was passed, as happens in
                // onResume before any enable.
                if (enableListener) {
                    // enable the listener
                    orientationEventListener.initialize();
                    orientationEventListener.enable();
                }
            }
        }
    }


    // *******************************
    // *******************************
    // *******************************
    private void disableOrientationListenerHelper(boolean clearCallbackContext) {
        synchronized (ORIENTATION_SYNC) {
            // Nothing to do when no callback is set, because the sensor is started only together
            // with a callback.
            if (orientationCallbackContext != null) {
                if (clearCallbackContext)
                    orientationCallbackContext = null;

                orientationEventListener.disable();
            }
        }
    }


    // *******************************
    // *******************************
    // *******************************
    private void getBatteryOptimization(CallbackContext callbackContext) {
        // Replies 0 when the app is exempt from battery optimizations and 1 when it is optimized.
        // Below Android 6.0 (API 23) it replies -1.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            final String packageName = cordovaActivity.getPackageName();
            PowerManager pm = (PowerManager)cordovaActivity.getSystemService(Context.POWER_SERVICE);
            callbackContext.success(pm.isIgnoringBatteryOptimizations(packageName) ? 0 : 1);
        } else {
            callbackContext.success(-1);
        }
    }


    // *******************************
    // *******************************
    // *******************************
    private void showBatteryOptimizationDialog(CallbackContext callbackContext) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            // Opens the system list of optimization settings rather than a prompt for this app; on
            // older versions nothing opens, but success is still sent.
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            cordovaActivity.startActivity(intent);
        }

        callbackContext.success("");
    }


    // *******************************
    // *******************************
    // *******************************
    private void copyToClipboard(JSONArray data, CallbackContext callbackContext) {
        try {
            // A missing argument copies the text "<empty>"; failures are swallowed and success is
            // always sent.
            String text = data.optString(0, "<empty>");
            ClipboardManager clipboard = (ClipboardManager)cordovaActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("copy", text);
            clipboard.setPrimaryClip(clip);
        }
        catch (Throwable te) {
        }

        callbackContext.success("");
    }


    // *******************************
    // *******************************
    // *******************************
    private final class XhrSendResultTask implements Runnable {
        private CallbackContext callbackContext;
        /**
         * XMLHttpRequest-style reply object, built on the worker thread and sent from the UI
         * thread.
         */
        private JSONObject responseEvent;

        /**
         * Called from the worker thread with either an open connection or null after a failure;
         * null gives status 0, empty headers and empty text.
         */
        public void prepareAndStart(Activity activity, CallbackContext callbackContext, HttpURLConnection conn) {
            // With no activity, for example when the weak reference was cleared, no reply is sent
            // at all.
            if (activity == null)
                return;

            this.callbackContext = callbackContext;

            try {
                // create response for the HTTP request
                responseEvent = new JSONObject();
                int responseCode = 0;
                Map<String, List<String>> headerFields = null;

                if (conn != null) {
                    // getResponseCode waits for the status line; the headers are read once and
                    // shared by saveCookies and getResponseHeaders.
                    responseCode = conn.getResponseCode();
                    headerFields = conn.getHeaderFields();

                    // save cookie
                    saveCookies(conn, headerFields);
                }

                // set all needed parameters
                responseEvent.put("readyState", 4);
                // readyState 4 is the XMLHttpRequest DONE state, and it is sent for failed
                // requests too.
                responseEvent.put("status", responseCode);
                responseEvent.put("responseHeaders", getResponseHeaders(conn, headerFields));
                responseEvent.put("responseText", getResponseText(conn));

                // The connection is closed only after getResponseText has read the body.
                conn.disconnect();
            }
            catch (Throwable te) {
            }

            // now post the result on the main thread
            activity.runOnUiThread(this);
        }

        private void saveCookies(HttpURLConnection conn, Map<String, List<String>> headerFields) {
            // save cookie for the use at next XHR
            if (conn == null)
                return;

            try {
                CookieManager cookieManager = CookieManager.getInstance();

                // save the cookies
                List<String> cookieList = headerFields.get("Set-Cookie");
                // Each Set-Cookie value is stored for the request URL in the WebView's
                // CookieManager, which loadCookies reads for later requests.
                if (cookieList != null) {
                    for (String cookieTemp : cookieList) {
                        cookieManager.setCookie(conn.getURL().toString(), cookieTemp);
                    }
                }
            }
            catch (Throwable te) {
            }
        }

        private JSONObject getResponseHeaders(HttpURLConnection conn, Map<String, List<String>> headerFields) {
            JSONObject responseHeaders = new JSONObject();
            if (conn == null)
                return responseHeaders;

            try {
                // go through all response headers
                for (String key : headerFields.keySet()) {
                    // HttpURLConnection files the status line under a null key, which is skipped
                    // here. Each header name maps to an array of its values, e.g.
                    // {"Content-Type":["text/html"]}.
                    if (key != null) {
                        // add this header to the responseHeaders list
                        List<String> values = headerFields.get(key);
                        if (values != null)
                            responseHeaders.put(key, new JSONArray(values));
                    }
                }
            }
            catch (Throwable te) {
            }

            return responseHeaders;
        }

        private String getResponseText(HttpURLConnection conn) {
            if (conn == null)
                return "";

            String responseText = null;
            InputStream is = null;

            try {
                is = conn.getInputStream();
                // The body is decoded as UTF-8 whatever charset the response declares; readLine
                // drops line breaks, so "a\nb" comes back as "ab".
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 4 * 1024);
                StringBuilder stringBuilder = new StringBuilder();
                String inputLine;
                while ((inputLine = bufferedReader.readLine()) != null)
                    stringBuilder.append(inputLine);

                responseText = stringBuilder.toString();
            }
            catch (Throwable te) {
                if (is != null) {
                    try {
                        is.close();
                    }
                    catch (Throwable te_ignore) {
                    }
                }

                // For status 400 and above getInputStream throws, so such responses come back with
                // empty text.
                return "";
            }

            if (is != null) {
                try {
                    is.close();
                }
                catch (Throwable te) {
                }
            }

            return responseText;
        }

        @Override
        public void run() {
            // Runs on the UI thread through runOnUiThread and always sends an OK result, so the
            // page detects a failed request by its status of 0.
            if (callbackContext != null) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, responseEvent);
                callbackContext.sendPluginResult(result);
            }
        }
    }


    // *******************************
    // *******************************
    // *******************************
    private final class XhrSendTask implements Runnable {
        /**
         * Weak so a pending request does not hold the activity; if the activity is gone when the
         * reply is ready, nothing is sent.
         */
        private WeakReference<Activity> activityRef;
        private JSONObject requestHeaders;
        private String httpMethod;
        private String url;
        private Object data;
        private CallbackContext callbackContext;

        /**
         * Argument layout: 0 is an optional headers object, 1 the HTTP method, 2 the URL and 3 an
         * optional body. A missing method or URL throws, and the catch replies at once with status
         * 0.
         */
        public void prepareAndStart(Activity activity, JSONArray sendData, CallbackContext callbackContext) {
            try {
                // get all the data from the array
                requestHeaders = sendData.optJSONObject(0);
                httpMethod = sendData.getString(1);
                url = sendData.getString(2);
                data = sendData.opt(3);
                this.callbackContext = callbackContext;
                activityRef = new WeakReference<>(activity);

                // start the XHR request on the new thread
                new Thread(this).start();
            }
            catch (Throwable te) {
                XhrSendResultTask task = new XhrSendResultTask();
                task.prepareAndStart(activity, callbackContext, null);
            }
        }


        @Override
        public void run() {
            try {
                // Runs on its own thread, not the Cordova pool. Any failure, such as a malformed
                // URL, an unknown method or a connect error, becomes a status 0 reply.
                HttpURLConnection conn = (HttpURLConnection)(new URL(url).openConnection());
                // Both timeouts are 60 s, so connecting and each read may wait that long before
                // failing.
                conn.setReadTimeout(60 * 1000);
                conn.setConnectTimeout(60 * 1000);
                conn.setRequestMethod(httpMethod);
                conn.setUseCaches(false);

                // load cookies for this session
                loadCookies(conn);

                // Page headers are added after the cookie, and addRequestProperty appends, so a
                // Cookie header from the page goes out alongside the stored cookie rather than
                // replacing it.
                addRequestHeaders(conn);

                // connect
                conn.setDoInput(true);
                // The body is written before connect(); getOutputStream already opens the
                // connection, so connect() then has nothing left to do.
                setHttpBody(conn);
                conn.connect();

                XhrSendResultTask task = new XhrSendResultTask();
                // The activity may have been collected by now, in which case the result task sends
                // nothing.
                task.prepareAndStart(activityRef.get(), callbackContext, conn);
            }
            catch (Throwable te) {
                XhrSendResultTask task = new XhrSendResultTask();
                task.prepareAndStart(activityRef.get(), callbackContext, null);
            }
        }


        private void loadCookies(HttpURLConnection conn) {
            // load cookie for this session
            try {
                CookieManager cookieManager = CookieManager.getInstance();
                // Cookies come from the WebView's CookieManager for this URL, so requests carry
                // the same cookies as pages loaded in the WebView.
                String cookie = cookieManager.getCookie(conn.getURL().toString());
                if (cookie != null)
                    conn.setRequestProperty("Cookie", cookie);
            }
            catch (Throwable te) {
            }
        }


        private void addRequestHeaders(HttpURLConnection conn) {
            // add request headers
            if (requestHeaders != null) {
                try {
                    Iterator<String> iterator = requestHeaders.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // Non-string header values are sent as their text form, e.g. 5 becomes
                        // "5".
                        String headerValue = requestHeaders.optString(key);
                        if (headerValue != null)
                            addRequestHeader(conn, key, headerValue);
                    }
                }
                catch (Throwable te) {
                }
            }
        }

        private void addRequestHeader(HttpURLConnection conn, String header, String value) {
            try {
                // A throw for this header, for example after the connection is open or for a null
                // name, skips only this header.
                conn.addRequestProperty(header, value);
            }
            catch (Throwable te) {
            }
        }

        /**
         * Only String bodies are sent; a body of any other type, or no body, sends nothing.
         */
        private void setHttpBody(HttpURLConnection conn) {
            // add the HTTP body
            if (data instanceof String) {
                // a string body is sent as UTF-8
                conn.setDoOutput(true);
                byte[] dataBytes = null;
                OutputStream os = null;
                try {
                    dataBytes = ((String)data).getBytes("UTF-8");
                    os = conn.getOutputStream();
                    os.write(dataBytes);
                    os.flush();
                }
                catch (Throwable te) {
                    if (os != null) {
                        try {
                            os.close();
                        }
                        catch (Throwable te_ignore) {
                        }
                    }

                    return;
                }

                // the body was written -- close the stream
                if (os != null) {
                    try {
                        os.close();
                    }
                    catch (Throwable te) {
                    }
                }
            }
        }
    }


    // *******************************
    // *******************************
    // *******************************
    private void getNotificationStatus(CallbackContext callbackContext) {
        // Always replies -1; no status is looked up here.
        callbackContext.success(-1);
    }


    // *******************************
    // *******************************
    // *******************************
    private final class PushNotificationTask implements Runnable {
        /**
         * Each instance runs one operation, chosen by taskType, on a new thread.
         */
        private static final int TASK_REGISTER = 1;
        private static final int TASK_UNREGISTER = 2;

        private String senderId = null;
        private int taskType;

        void register(String senderId) {
            taskType = TASK_REGISTER;
            this.senderId = senderId;
            new Thread(this).start();
        }

        void unregister(String senderId) {
            taskType = TASK_UNREGISTER;
            this.senderId = senderId;
            new Thread(this).start();
        }

        @Override
        public void run() {
            // register and unregister run one after another, in the order their threads take the
            // lock.
            synchronized (PUSH_SYNC) {
                switch (taskType) {
                    case TASK_REGISTER: registerTask(); break;
                    case TASK_UNREGISTER: unregisterTask(); break;
                }
            }
        }

        private void registerTask() {
            // register
            String registrationID = null;

            // try until we get the registration id
            long currentInterval = 100;
            // The waits double: 100, 200, 400 ms and so on up to 204800 ms. That makes twelve
            // tries and about 409.5 s of sleeping before the loop gives up with no token.
            final long currentMax = 300 * 1000;

            while (currentInterval < currentMax) {
                try {
                    // A throw and a null result both count as one failed try.
                    registrationID = FirebaseInstanceId.getInstance().getToken(senderId, "FCM");
                }
                catch (Throwable te) {
                }

                if (registrationID != null)
                    break;
                try {
                    Thread.sleep(currentInterval);
                    currentInterval *= 2;
                }
                catch (Throwable te) {
                }
            }

            // check if we have a regID
            if (registrationID == null || registrationID.isEmpty()) {
                PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Registration Error");
                // An unregister during the retries has already cleared the callback.
                if (pushCallbackContext != null)
                    pushCallbackContext.sendPluginResult(result);
                pushCallbackContext = null;
                return;
            }

            // send the token
            try {
                JSONObject obj = new JSONObject();
                obj.put("type", "deviceID");
                obj.put("value", registrationID);
                // A keep-callback result, so the same callback later receives messages too;
                // sendToPushCallback sends nothing if an unregister cleared the callback
                // meanwhile.
                sendToPushCallback(obj);

                // show push messages
                FCMService.setShowMessages(cordovaActivity, true);
                return;
            }
            catch (Throwable te) {
            }

            // Reached only when the try block above throws.
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Registration Error");
            pushCallbackContext.sendPluginResult(result);
            pushCallbackContext = null;
        }

        private void unregisterTask() {
            // stop showing push messages
            FCMService.setShowMessages(cordovaActivity, false);

            try {
                // Errors are ignored; unregisterFromPush has already replied.
                FirebaseInstanceId.getInstance().deleteToken(senderId, "FCM");
            }
            catch (Throwable te) {
            }
        }
    }


    // *******************************
    // *******************************
    // *******************************
    private boolean registerForPush(JSONArray data, CallbackContext callbackContext) {
        boolean success = false;

    	try {
            // Stored before the task starts, because the worker sends the token through this
            // static field.
            pushCallbackContext = callbackContext;

            // get the senderId
            JSONObject options = data.getJSONObject(0);

            // register for push
            PushNotificationTask task = new PushNotificationTask();
            // options.senderID must be a string; any other type makes the cast throw, and the page
            // gets the exception text.
            task.register((String)options.get("senderID"));
            success = true;
        }
        catch (Throwable te) {
            pushCallbackContext = null;
            callbackContext.error("Exception: " + te.getMessage());
        }


        // if the app was launched from a push notification then show the notification right now
        if (success && remoteNotification != null) {
            // check if there is a remote notification that we need to process
            onReceiveRemoteNotification(remoteNotification);
            // Cleared after delivery, so a later registerForPush does not send the same message
            // again.
            remoteNotification = null;
        }

        return success;
    }


	/**
	 * The callback is cleared first, so a register that is still retrying finds no callback for
	 * its token.
	 */
	private void unregisterFromPush(JSONArray data, CallbackContext callbackContext) {
        // clear the push callback
        pushCallbackContext = null;

        try {
            // get the senderId
            JSONObject options = data.getJSONObject(0);

            // unregister
            PushNotificationTask task = new PushNotificationTask();
            // The task waits on PUSH_SYNC, so the token is deleted only after any register still
            // running has finished.
            task.unregister((String)options.get("senderID"));
        }
        catch (Throwable te) {
        }

        // don't wait for the thread to finish
        callbackContext.success();
    }


    // *******************************
    // *******************************
    // *******************************
    private static void sendToPushCallback(final JSONObject object) {
        // With no page callback registered, the object is dropped.
        if (pushCallbackContext != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, object);
            result.setKeepCallback(true);
            pushCallbackContext.sendPluginResult(result);
        }
    }


    // *******************************
    // *******************************
    // *******************************
    public static void onReceiveRemoteNotification(final Bundle msg) {
        if (msg != null) {
            // Set for every non-null message, whether it is delivered or stored;
            // hasLocalNotification uses it to tell alarm launches from push launches.
            launchedByRemoteNotification = true;

            // if the WebView is not available than keep the remote notification data and launch
            // the app. When the app is launched again the remote notification will be processed
            // in `registerForPush()`
            if (pushCallbackContext == null || cordovaWebView == null) {
                remoteNotification = msg;
            }
            else {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("type", "message");
                    // The page receives the converted notification as a JSON string in the value
                    // field, not as a nested object.
                    obj.put("value", convertNotificationBundleToJson(msg).toString());
                    sendToPushCallback(obj);
                }
                catch (Throwable te) {
                }
            }
        }
    }


    // *******************************
    // *******************************
    // *******************************
    private static JSONObject convertNotificationBundleToJson(Bundle msg) {
        // Example: a Bundle with from "x", message "hi" and data "{\"a\":1}" gives
        // {"event":"message","from":"x","message":"hi","aps":{"message":"hi","data":{"a":1}}}.
        JSONObject json = null;
        JSONObject jsondata = null;

        try {
            // Generate default notification JSON
            json = new JSONObject().put("event", "message");

            // Add notification data into "aps" as key value pairs
            jsondata = new JSONObject();

            for (Iterator<String> iterator = msg.keySet().iterator(); iterator.hasNext();) {
                String key = iterator.next();
                Object value = msg.get(key);

                // Add 'from' && 'collapse_key' to the top-level object only
                if (key.equals("from") || key.equals("collapse_key")) {
                    // from and collapse_key go only to the top level, never into aps.
                    json.put(key, value);
                    continue;
                }

                // Add 'background' && 'coldstart' property
                if (key.equals("background")) {
                    // getInt and getBoolean give 0 and false when the stored value has another
                    // type.
                    json.put(key, msg.getInt("background"));
                    continue;
                }
                if (key.equals("coldstart")) {
                    json.put(key, msg.getBoolean("coldstart"));
                    continue;
                }

                // There is no continue here: message, msgcnt and soundname are copied to the top
                // level, and string values also go into aps below.
                if (key.equals("message") || key.equals("msgcnt") || key.equals("soundname")) {
                    json.put(key, value);
                }

                // Add any other string property to the "aps" object
                if (value instanceof String) {
                    // Expand JSON if present
                    String valueStr = (String)value;

                    // A string that parses as a JSON object or array is stored parsed; one that
                    // starts with the bracket but fails to parse falls through and is stored as
                    // plain text.
                    if (valueStr.startsWith("{")) {
                        try {
                            JSONObject json2 = new JSONObject(valueStr);
                            jsondata.put(key, json2);
                            continue;
                        } catch (Exception e) {
                            // Ignore exception
                        }
                    }
                    if (valueStr.startsWith("[")) {
                        try {
                            JSONArray json2 = new JSONArray(valueStr);
                            jsondata.put(key, json2);
                            continue;
                        } catch (Exception e) {
                            // Ignore exception
                        }
                    }
                    // Only strings reach this point; any non-string value under a key not handled
                    // above is left out of the result.
                    jsondata.put(key, value);
                }
            }

            json.put("aps", jsondata);
        }
        catch (Throwable te) {
            // Any failure gives null rather than a partly built object.
            return null;
        }

        return json;
    }


	// *******************************
	// *******************************
	// *******************************
	public static void onReceiveAlarmNotification(final Notification notification) {
		if (notification != null) {
			// Only flags the launch and keeps the notification; hasLocalNotification acts on it
			// when the page asks.
			launchedByAlarmNotification = true;
			alarmNotification = notification;
		}
	}


	// *******************************
	// *******************************
	// *******************************
	public static void onReceiveDownloadNotification() {
		// hasLocalNotification reports this flag once as "download" and then clears it.
		launchedByDownloadNotification = true;
	}


	// *******************************
	// *******************************
	// *******************************
	public static void clearLaunchFlags() {
		// Only the three flags are reset; alarmNotification and remoteNotification are left as
		// they are.
		launchedByRemoteNotification = false;
        launchedByAlarmNotification = false;
        launchedByDownloadNotification = false;
	}


	// TODO: MOVE THIS IN ALARM
	// *******************************
	// *******************************
	// *******************************
	private void hasLocalNotification(CallbackContext callbackContext) {
		// has local notification means, has noticication which is not from push
		// - an app launched by alarm with silent running alarm will be also handled as local
		PluginResult result;

		//ALARM: app launched by alarm and has not configured alarm -> this is the first local notification after app launch
		if (launchedByAlarmNotification && alarm != null && alarm.hasNotConfiguredLaunch()) {
            // The second argument equals !launchedByRemoteNotification here, because this branch
            // requires launchedByAlarmNotification.
            alarm.configureLaunch(alarmNotification, launchedByAlarmNotification && !launchedByRemoteNotification);
            clearLaunchFlags();
            result = new PluginResult(PluginResult.Status.OK, "");
        }

        // launched by download notification
        else if (launchedByDownloadNotification) {
            // Checked only when the alarm branch did not apply; an alarm launch that was already
            // configured falls through to here or to the last branch and is just cleared.
            clearLaunchFlags();
            result = new PluginResult(PluginResult.Status.OK, "download");
        }
		else {
			// app was not launched by local notification
            clearLaunchFlags();
            result = new PluginResult(PluginResult.Status.OK, "");
        }

		// Every branch clears the launch flags, so a second call replies "" unless a new
		// notification arrived in between.
		callbackContext.sendPluginResult(result);
	}
	

	// *******************************
	// *******************************
	// *******************************
    @RequiresApi(android.os.Build.VERSION_CODES.O)
	public static void createNotificationChannel(NotificationManager notificationManager) {
		// The channel is looked up first, so repeated calls create it only once.
		NotificationChannel notificationChannel = notificationManager.getNotificationChannel(CHANNEL_ID);

		if (notificationChannel == null) {
			CharSequence name = "Default";
			String description = "Show default notifications";
			// IMPORTANCE_DEFAULT lets the notification make a sound but shows no heads-up pop-up.
			int importance = NotificationManager.IMPORTANCE_DEFAULT;

			notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
			notificationChannel.setDescription(description);

			// register the channel
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}
	

	// *******************************
	// *******************************
	// *******************************
	private void openAppSettings(CallbackContext callbackContext) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The package: URI selects this app's detail page in system settings.
		intent.setData(Uri.parse("package:" + cordovaActivity.getPackageName()));

		// NEW_TASK opens settings in its own task, NO_HISTORY drops that screen once the user
		// leaves it, and EXCLUDE_FROM_RECENTS keeps it out of the recent apps list.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		// launch the system settings activity on this app
		cordovaActivity.startActivity(intent);
		// Success is sent as soon as the activity has been started, not when the user comes back.
		callbackContext.success("");
	}


	// *******************************
	// *******************************
	// *******************************
	public static void onTriggerAlarm(final Notification notification) {
        // The static Alarm method receives the instance, which is null after onDestroy.
        Alarm.onTriggerAlarm(alarm, notification);
	}


	// *******************************
	// *******************************
	// *******************************
	public static void onStopAlarm(final Notification notification) {
        // Nothing happens when no plugin instance holds an alarm.
        if (alarm != null)
			alarm.stopAlarm();
	}


	// *******************************
	// *******************************
	// *******************************
	public static void onSnoozeAlarm(final Notification notification) {
        // Without an alarm instance the snooze is scheduled through LocalNotification with the
        // given notification, so snoozing still works when no plugin instance is running.
        if (alarm != null)
			alarm.snoozeAlarm();
        else
        	LocalNotification.scheduleSnooze(notification);
	}


	// *******************************
	// *******************************
	// *******************************
	public static void onSnoozeControl(final Context context, final Intent intent) {
        Alarm.onSnoozeControl(alarm, context, intent);
	}


    // *******************************
    // *******************************
    // *******************************
	private void stopAlarm(CallbackContext callbackContext) {
		// This and the alarm actions below call the alarm instance directly and reply with an
		// empty success right after.
		alarm.stopAlarm();
		callbackContext.success("");
	}


	// *******************************
	// *******************************
	// *******************************
	private void snoozeAlarm(CallbackContext callbackContext) {
		alarm.snoozeAlarm();
		callbackContext.success("");
	}


    // *******************************
    // *******************************
    // *******************************
    private void abortActiveAlarm(CallbackContext callbackContext) {
        alarm.abortActiveAlarm();
        callbackContext.success("");
    }


	// *******************************
	// *******************************
	// *******************************
	private void cancelSnooze(CallbackContext callbackContext) {
		alarm.cancelSnooze();
		callbackContext.success("");
	}


	// *******************************
	// *******************************
	// *******************************
	private void playAlarmSound(CallbackContext callbackContext) {
		alarm.playSound();
		callbackContext.success("");
	}


	// ********************************
	// ********************************
	// ********************************
	public void stopAlarmSound(CallbackContext callbackContext) {
		alarm.stopSound();
		// A null callback is allowed; then the sound is only stopped.
		if (callbackContext != null)
			callbackContext.success("");
	}
}
