/*
 * Runs the whole app inside Robolectric as a device and as the web page would see it, so tests and
 * scripted runs can watch what it does. start resets leftover static state, wires Robolectric's
 * media, file, microphone and sensor hooks to this object, binds the app's services and launches
 * CordovaApp. It then takes Cordova's bridge and its secret so exec and the polling in settle can
 * act as cordova.js. line parses one command and hands it to a helper for keys, broadcasts,
 * notifications, media sessions, the in-app browser, downloads or the local HTTP server. After
 * every line it calls settle, which runs due main-thread work, starts the activities and services
 * the app asked for and prints each result, so printed holds the app's whole visible output in
 * order.
 */
package com.raldedor.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.media.session.ISessionController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.example.android.uamp.MusicService;
import com.example.android.uamp.VoiceActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.renlelix.mobile.plugins.inappbrowser.InAppWebView;
import com.renlelix.mobile.plugins.nativeutils.AudioPlayerService;
import com.renlelix.mobile.plugins.nativeutils.AudioRecorderService;
import com.renlelix.mobile.plugins.nativeutils.FCMService;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The device and the web page for the app under Robolectric. {@link #run()} is the start command: it launches
 * the app as Android does and carries out the lines of the file named by the {@code script} property, printing
 * what comes back. Tests drive the same harness through {@link #line(String)} and {@link #exec}.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
    /** The page's origin, as Cordova's chrome client passes it to the bridge. */
    private static final String ORIGIN = "file:///android_asset/www/index.html";

    /** One plugin result as cordova.js would decode it. */
    public static final class Result {
        /**
         * The callback id that exec made for the call, as service name plus counter.
         */
        public final String callbackId;
        /**
         * The name of the PluginResult.Status constant that the status number indexes.
         */
        public final String status;
        /**
         * Whether the plugin kept the callback for later results.
         */
        public final boolean keep;
        /** String, Integer/Double, Boolean, JSONObject, JSONArray or null. */
        public final Object value;

        /**
         * Built only by decode, from one message of the bridge's queue.
         */
        Result(String callbackId, String status, boolean keep, Object value) {
            this.callbackId = callbackId;
            this.status = status;
            this.keep = keep;
            this.value = value;
        }

        @Override
        public String toString() {
            // Strings are quoted as JSON so an empty or spaced value stays readable; other values
            // print as their own text.
            String shown = value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
            return callbackId + " " + status + (keep ? " (kept)" : "") + " " + shown;
        }
    }

    /**
     * Every output line in order; print adds under the device's lock, so readers on other threads
     * lock the device too.
     */
    public final List<String> printed = new ArrayList<>();
    /**
     * Every decoded plugin result in arrival order; exec returns the slice added during its call.
     */
    public final List<Result> results = new ArrayList<>();
    public Application app;
    /**
     * The launcher activity's controller; launch replaces it when a closed app is started again.
     */
    public ActivityController<CordovaApp> controller;
    /**
     * Activities other than CordovaApp that are open, kept until settle finds them finishing and
     * destroys them.
     */
    private final List<ActivityController<?>> others = new ArrayList<>();
    /**
     * One controller per service class, shared by bound and started use so both reach the same
     * instance.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private CordovaBridge bridge;
    /**
     * The bridge's secret from gap_init, which every gap and gap_poll prompt must carry.
     */
    private int secret;
    /**
     * Makes each exec's callback id unique within the run, such as Svc1 then Svc2.
     */
    private int nextCallbackId = 1;
    /**
     * Set by close; it stops bridge polling and makes the next start of CordovaApp a full launch
     * rather than a new intent.
     */
    private boolean closed;
    /**
     * Whether CordovaApp is resumed; settle and startActivity use it to decide between sending it
     * back and bringing it to the front.
     */
    private boolean inFront;
    /**
     * Set once a line throws a runtime fault other than an unknown command; run stops reading
     * lines after it.
     */
    private boolean crashed;
    private HttpServer server;
    /** The last device's server, stopped when another device serves so the port comes free. */
    private static HttpServer serving;
    /**
     * Path to content type and body; concurrent because the server's thread reads it while lines
     * replace entries.
     */
    private final Map<String, String[]> replies = new ConcurrentHashMap<>();
    /**
     * Media URL or file key to its playback info; a null value marks a source that cannot be
     * opened.
     */
    private final Map<String, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
    /**
     * One silent microphone per AudioRecord, each keeping its own clock.
     */
    private final Map<AudioRecord, Microphone> microphones = new ConcurrentHashMap<>();
    /**
     * Always created so turn can name it, but added to the sensor manager only when
     * hasAccelerometer is true.
     */
    private Sensor accelerometer;
    /** Whether the device has an accelerometer; the start command's {@code -Dsensors=none} takes it away. */
    public boolean hasAccelerometer = !"none".equals(System.getProperty("sensors"));
    /**
     * How many FirebaseAnalytics log items settle has already printed, so each is printed once.
     */
    private int analyticsLogged;
    /**
     * Every media player the app created, in creation order, for sounds to inspect.
     */
    private final List<android.media.MediaPlayer> players = new ArrayList<>();

    // ---------------------------------------------------------------- start command

    @Test
    public void run() throws Exception {
        // Annotated as a test so RobolectricTestRunner sets up the Android environment before the
        // script runs.
        String script = System.getProperty("script");
        if (script == null) {
            throw new IllegalArgumentException("name the file of lines with -Dscript=FILE");
        }
        start();
        // What the application's crash-reporting set-up logged while the app started
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("Fabric") || item.tag.equals("Crashlytics")) {
                print("log " + item.tag + ": " + item.msg);
            }
        }
        // Each non-blank line not starting with # is echoed with a "> " prefix before it runs, so
        // its output follows it in the print.
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            if (crashed) {
                break;
            }
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                print("> " + line);
                try {
                    line(line);
                } catch (RuntimeException e) {
                    // A crash ends the app and the run; any other fault of a line fails it.
                    if (!crashed) {
                        throw e;
                    }
                }
            }
        }
        // Frees the port; the device's own session and activities are left as they are.
        stopServer();
    }

    /** Creates the application's services and launches CordovaApp as Android does. */
    public Device start() throws Exception {
        // The application object Robolectric created for this run; every system service below is
        // looked up through it.
        app = RuntimeEnvironment.getApplication();
        // A new process: the singletons that an earlier run in this JVM left behind (the player manager, the
        // local broadcast manager with that run's receivers, the push message kept for the page) are gone.
        for (String[] held : new String[][] {{"com.renlelix.mobile.plugins.nativeutils.AudioPlayer$AudioPlayerManager", "instance"},
                {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
                {"com.renlelix.mobile.plugins.nativeutils.NativeUtils", "remoteNotification"}}) {
            Field singleton = Class.forName(held[0]).getDeclaredField(held[1]);
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        // The app's process id is this JVM's, and its log goes to the file that the logcat stand-in reads (the
        // surefire set-up names it): a new process's log holds what the app logged since it was created.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        String logFile = System.getenv("LOGCAT_FILE");
        // The print stream is made once per JVM in append mode; the next statement truncates the
        // file so it starts with this run's log.
        if (ShadowLog.stream == null) {
            ShadowLog.stream = new PrintStream(new FileOutputStream(logFile, true), true);
        }
        new FileOutputStream(logFile).close();
        Supplier<String> now = () -> new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        ShadowLog.setTimeSupplier(now);
        // Logs already taken before the stream existed are written again with the current time;
        // item.type picks the level letter from that string.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            ShadowLog.stream.println(now.get() + " " + "??VDIWEA".charAt(item.type) + "/" + item.tag + ": " + item.msg);
        }
        // Hooks Robolectric's media player, data-source, microphone and player-creation callbacks
        // to this device's maps and lists.
        ShadowMediaPlayer.setMediaInfoProvider(this::mediaInfo);
        DataSource.setFileDescriptorTransform(this::localFile);
        ShadowAudioRecord.setSourceProvider(record -> microphones.computeIfAbsent(record, Microphone::new));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The app's own sound, a one-second tone in its package
        media.put("android.resource://" + app.getPackageName() + "/" + R.raw.alarmsound, new ShadowMediaPlayer.MediaInfo(1000, 0));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer the sensor manager reports none, so the app's orientation code
        // sees a device that has none.
        if (hasAccelerometer) {
            shadowOf(sensors).addSensor(accelerometer);
        }
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // The launcher intent for the package, as a tap on the app's icon sends it.
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return this;
    }

    /** Android binds a service by creating it and handing its binder to the connection. */
    private void bindable(Class<? extends Service> cls, String action) {
        // A second bind of the same class destroys the old instance first, so a relaunched app
        // binds a freshly created service.
        ServiceController<?> old = services.get(cls);
        if (old != null) {
            old.destroy();
        }
        Intent intent = new Intent(action).setComponent(new ComponentName(app, cls));
        ServiceController<? extends Service> service = Robolectric.buildService(cls, intent).create();
        services.put(cls, service);
        IBinder binder = service.get().onBind(intent);
        // Registers the binder so a later bindService for this intent hands the connection this
        // service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
    }

    private void launch(Intent intent) throws Exception {
        bindable(AudioPlayerService.class, null);
        bindable(AudioRecorderService.class, null);
        bindable(MusicService.class, "android.media.browse.MediaBrowserService");
        // Cleared before setup so the new activity's bridge is polled again.
        closed = false;
        controller = Robolectric.buildActivity(CordovaApp.class, intent).setup();
        inFront = true;
        // The bridge is taken from Cordova's private fields, since only the web engine holds it.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        Object engine = ((org.apache.cordova.CordovaWebView) appView.get(controller.get())).getEngine();
        Field bridgeField = engine.getClass().getDeclaredField("bridge");
        bridgeField.setAccessible(true);
        bridge = (CordovaBridge) bridgeField.get(engine);
        // The same prompt cordova.js sends first; its reply is the secret checked on later calls.
        secret = Integer.parseInt(bridge.promptOnJsPrompt(ORIGIN, "", "gap_init:0"));
        // Lets the start-up work and any start-up results run before the first line.
        settle();
    }

    // ---------------------------------------------------------------- lines

    /** Carries out one line of the start command's file. */
    public void line(String line) throws Exception {
        // Splits off the command word only, so the rest keeps its spaces; for example "serve /a
        // text/plain x y" gives "serve" and "/a text/plain x y".
        String[] words = line.trim().split(" ", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        // $PORT is replaced only once a server exists; before the first serve line it stays as
        // text.
        if (server != null) {
            rest = rest.replace("$PORT", String.valueOf(server.getAddress().getPort()));
        }
        try {
            switch (words[0]) {
                case "exec": {
                    String[] parts = rest.split(" ", 3);
                    // Missing arguments default to an empty JSON array, as a cordova.exec call
                    // with none sends.
                    exec(parts[0], parts[1], parts.length > 2 ? parts[2] : "[]");
                    break;
                }
                case "wait":
                    waitFor(Long.parseLong(rest));
                    break;
                case "key":
                    key(Integer.parseInt(rest));
                    break;
                case "pause":
                    // Moves the activity through onPause and onStop without destroying it, as
                    // pressing home would.
                    controller.pause().stop();
                    inFront = false;
                    break;
                case "resume":
                    toFront();
                    break;
                case "close":
                    controller.pause().stop().destroy();
                    closed = true;
                    inFront = false;
                    break;
                case "broadcast": {
                    String[] parts = rest.split(" ", 2);
                    // Extras are read from JSON; a line with only an action sends an empty extras
                    // object.
                    app.sendBroadcast(intent(parts[0], parts.length > 1 ? parts[1] : "{}"));
                    break;
                }
                case "notifications":
                    for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
                        print("notification " + describe(posted));
                    }
                    break;
                case "tap": {
                    String[] parts = rest.split(" ", 2);
                    // With only an id the content intent is sent; with a name the notification's
                    // action of that title is tried first, then a view id in its custom layout.
                    Notification notification = notification(Integer.parseInt(parts[0]));
                    if (parts.length == 1) {
                        notification.contentIntent.send();
                        cancelIfAutoCancel(Integer.parseInt(parts[0]));
                    } else if (!sendAction(notification, parts[1])) {
                        // A custom layout's button, named by its view id, is clicked in the shade.
                        View shade = notification.contentView.apply(app, null);
                        shade.findViewById(app.getResources().getIdentifier(parts[1], "id", app.getPackageName())).performClick();
                    }
                    break;
                }
                case "dismiss":
                    notification(Integer.parseInt(rest)).deleteIntent.send();
                    break;
                case "media": {
                    String[] parts = rest.split(" ");
                    // The second word is a duration in ms, with a 200 ms preparation delay, or
                    // "error" for a source that fails to open.
                    ShadowMediaPlayer.MediaInfo info = parts[1].equals("error") ? null : new ShadowMediaPlayer.MediaInfo(Integer.parseInt(parts[1]), 200);
                    if (info != null && info.duration < 0) {
                        // A live stream has no length and no end: its completion, due at once, gives way to a no-op far ahead.
                        info.events.clear();
                        info.scheduleEventAtOffset(Integer.MAX_VALUE, (mp, smp) -> { });
                    }
                    media.put(parts[0], info);
                    if (parts[1].equals("error")) {
                        // Besides the null info, the data source is made to throw on open, as an
                        // unreachable file or URL would.
                        ShadowMediaPlayer.addException(DataSource.toDataSource(parts[0]), new IOException("cannot open " + parts[0]));
                    }
                    break;
                }
                case "permit":
                    // The last word decides the answer: any rest ending in "yes" grants the named
                    // permission, anything else denies it.
                    permit(rest.split(" ")[0], rest.endsWith("yes"));
                    break;
                case "turn":
                    turn(Integer.parseInt(rest));
                    break;
                case "alarm":
                    alarm();
                    break;
                case "sounds":
                    sounds();
                    break;
                case "push":
                    push(new JSONObject(rest));
                    break;
                case "voice": {
                    // Looked up first so the session's transport controls are routed before
                    // VoiceActivity sends its search.
                    musicSession();
                    Intent search = new Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH")
                            .setComponent(new ComponentName(app, VoiceActivity.class))
                            .putExtra(SearchManager.QUERY, rest);
                    // VoiceActivity is kept with the other activities so settle destroys it once
                    // it finishes.
                    others.add(Robolectric.buildActivity(VoiceActivity.class, search).setup());
                    break;
                }
                case "session":
                    if (!rest.isEmpty()) {
                        // A car screen's button: the transport control of that name, sent through a MediaController.
                        Object controls = new MediaControllerCompat(app, musicSession().getSessionToken()).getTransportControls();
                        // The name is a TransportControls method taking no arguments, such as
                        // pause or stop; getMethod finds no method with parameters.
                        controls.getClass().getMethod(rest).invoke(controls);
                        settle();
                    }
                    print("session " + session());
                    break;
                case "page":
                    page(rest);
                    break;
                case "link":
                    link(rest);
                    break;
                case "touch":
                    touch(rest);
                    break;
                case "browser":
                    print("browser " + browser());
                    break;
                case "serve": {
                    String[] parts = rest.split(" ", 3);
                    // A literal backslash-n in the line becomes a newline, so a body can span
                    // lines.
                    serve(parts[0], parts[1], parts.length > 2 ? parts[2].replace("\\n", "\n") : "");
                    break;
                }
                case "download":
                    download();
                    break;
                default:
                    throw new IllegalArgumentException("unknown line: " + line);
            }
            // Every line, whatever its command, ends with settle so its effects and results are
            // printed before the next line.
            settle();
        } catch (RuntimeException e) {
            // An unknown command is a fault in the script and does not mark the app crashed; any
            // other runtime fault does.
            if (!(e instanceof IllegalArgumentException) || !e.getMessage().startsWith("unknown line")) {
                crashed = true;
                print("app crashed: " + e);
            }
            throw e;
        }
    }

    /** A cordova.exec call through Cordova's bridge; returns the results that came back at once. */
    public List<Result> exec(String service, String action, String args) throws Exception {
        // The id joins the service name to a counter, so results can later be matched with
        // resultsFor.
        String callbackId = service + nextCallbackId++;
        int before = results.size();
        // The prompt's text carries the arguments and the default value carries the JSON array of
        // secret, service, action and callback id, as cordova.js packs them.
        String reply = bridge.promptOnJsPrompt(ORIGIN, args,
                "gap:" + new JSONArray().put(secret).put(service).put(action).put(callbackId));
        decode(reply);
        settle();
        // Includes results decoded from the prompt's reply and those that settle polled
        // afterwards.
        return new ArrayList<>(results.subList(before, results.size()));
    }

    /** The results for one callback id so far. */
    public List<Result> resultsFor(String callbackId) {
        List<Result> found = new ArrayList<>();
        for (Result result : results) {
            if (result.callbackId.equals(callbackId)) {
                found.add(result);
            }
        }
        return found;
    }

    /** Lets the main looper and the background threads run for that long. */
    public void waitFor(long ms) throws Exception {
        // Time is measured on the device's clock, which idleFor moves forward, so the loop ends
        // after that much device time.
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            // Steps of at most 20 ms; for example waitFor(50) idles 20, 20 and then 10 ms.
            long step = Math.min(20, end - SystemClock.uptimeMillis());
            // A short real sleep gives background threads a chance to run before the main looper
            // catches up.
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step));
            settle();
        }
    }

    /** What the device does between lines: runs due work, opens started activities and services, polls. */
    public void settle() throws Exception {
        // At most 20 rounds; a round that starts no activity or service and finishes no other
        // activity ends the loop early.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The in-app browser's engine finishes the loads the app asks for (its loader page, about:blank).
            InAppWebView browser = controller == null ? null : find(controller.get().getWindow().getDecorView());
            if (browser != null) {
                shadowOf(browser).performSuccessfulPageLoadClientCallbacks();
            }
            // Analytics has no server here: what the app hands it is shown from the log.
            List<ShadowLog.LogItem> analytics = ShadowLog.getLogsForTag("FirebaseAnalytics");
            while (analyticsLogged < analytics.size()) {
                print("analytics " + analytics.get(analyticsLogged++).msg);
            }
            boolean more = false;
            Intent intent;
            // Activities and services the app started since the last round are opened now, and
            // their start may queue more work for the next round.
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                startActivity(intent);
                more = true;
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                startService(intent);
                more = true;
            }
            if (bridge != null && !closed) {
                String polled;
                // Each poll returns the queued messages; the loop asks until the reply is null or
                // empty, which also picks up messages decode left behind at a star.
                while ((polled = bridge.promptOnJsPrompt(ORIGIN, "", "gap_poll:" + secret)) != null && !polled.isEmpty()) {
                    decode(polled);
                }
            }
            // The app moved its own task back, as after a moveTaskToBack call.
            if (inFront && shadowOf(controller.get()).isTaskMovedToBack()) {
                // The app's task went behind the home screen: its activity is paused and stopped.
                controller.pause().stop();
                inFront = false;
                print("app in background");
            }
            for (Iterator<ActivityController<?>> it = others.iterator(); it.hasNext(); ) {
                ActivityController<?> other = it.next();
                // An activity that called finish is torn down and dropped; that counts as change,
                // so another round runs.
                if (other.get().isFinishing()) {
                    other.pause().stop().destroy();
                    it.remove();
                    more = true;
                }
            }
            if (!more) {
                return;
            }
        }
    }

    private void startActivity(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        // An implicit intent is resolved against the installed activities and kept only when the
        // match is in the app's own package.
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null && info.activityInfo.packageName.equals(app.getPackageName())) {
                component = new ComponentName(app, info.activityInfo.name);
            }
        }
        // Intents leaving the app are only printed in URI form, as what the app asked the system
        // to open.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            print("intent " + intent.toUri(0));
            return;
        }
        Class<?> cls = Class.forName(component.getClassName());
        if (cls == CordovaApp.class) {
            // A closed app gets a full launch with services rebound; a live one receives the
            // intent through onNewIntent and is brought forward if needed.
            if (closed) {
                launch(intent);
            } else {
                controller.newIntent(intent);
                if (!inFront) {
                    toFront();
                }
            }
            print("app in front");
        } else {
            @SuppressWarnings("unchecked")
            ActivityController<?> other = Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup();
            others.add(other);
            print("activity " + cls.getSimpleName());
        }
    }

    /** The stopped CordovaApp comes to the front again, its task no longer moved back. */
    private void toFront() {
        // Robolectric keeps the moved-back flag set, so it is cleared before the restart or settle
        // would send the activity back again.
        ReflectionHelpers.setField(shadowOf(controller.get()), "isTaskMovedToBack", false);
        controller.restart().resume();
        inFront = true;
    }

    private void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        // Service intents without a component in the app's package are only printed.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            print("service intent " + intent.toUri(0));
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
            // A started service reuses the bound instance if there is one, so both paths reach the
            // same object.
            ServiceController<?> service = services.get(cls);
            if (service == null) {
                service = Robolectric.buildService(cls, intent).create();
                services.put(cls, service);
            }
            // Each start passes flags 0 and start id 1.
            service.get().onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- bridge decoding

    private void decode(String encoded) throws Exception {
        // The reply is a series of "LENGTH MESSAGE" chunks; for example "13 S01 Svc1 sabc" holds
        // one message with keep flag 0, status index 1, callback Svc1 and the string abc.
        int at = 0;
        while (encoded != null && at < encoded.length()) {
            // A star ends this reply's decoding; the rest is fetched by the next poll.
            if (encoded.charAt(at) == '*') {
                break;
            }
            int space = encoded.indexOf(' ', at);
            int length = Integer.parseInt(encoded.substring(at, space));
            String message = encoded.substring(space + 1, space + 1 + length);
            at = space + 1 + length;
            // A message starting with J is JavaScript the app asked the page to run, and is only
            // printed.
            if (message.charAt(0) == 'J') {
                print("js " + message.substring(1));
                continue;
            }
            // The second character is the keep flag and the digits after it, up to the first
            // space, are the status index.
            boolean keep = message.charAt(1) == '1';
            int firstSpace = message.indexOf(' ');
            int status = Integer.parseInt(message.substring(2, firstSpace));
            int secondSpace = message.indexOf(' ', firstSpace + 1);
            String callbackId = message.substring(firstSpace + 1, secondSpace);
            Result result = new Result(callbackId, PluginResult.Status.values()[status].name(), keep,
                    payload(message.substring(secondSpace + 1)));
            results.add(result);
            print(result.toString());
        }
    }

    private static Object payload(String encoded) throws Exception {
        // An empty payload counts as null; the first character names the type, and JSON text
        // starting with a brace or bracket is parsed whole.
        switch (encoded.isEmpty() ? 'N' : encoded.charAt(0)) {
            case 't':
                return Boolean.TRUE;
            case 'f':
                return Boolean.FALSE;
            case 'N':
                return null;
            case 'n': {
                double number = Double.parseDouble(encoded.substring(1));
                // Whole numbers within int range become Integer, so 3 prints as 3 and 2.5 stays a
                // Double.
                return number == Math.rint(number) && Math.abs(number) < Integer.MAX_VALUE ? (Object) (int) number : number;
            }
            case 's':
                return encoded.substring(1);
            case '{':
                return new JSONObject(encoded);
            case '[':
                return new JSONArray(encoded);
            default:
                return encoded;
        }
    }

    // ---------------------------------------------------------------- device events

    private void key(int code) {
        // A press is a down event followed by an up event with the same key code.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** A broadcast intent; a number under "keycode" becomes the media button's key event. */
    private static Intent intent(String action, String extrasJson) throws Exception {
        Intent intent = new Intent(action);
        JSONObject extras = new JSONObject(extrasJson);
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String name = keys.next();
            Object value = extras.get(name);
            // The keycode extra becomes only a down event in EXTRA_KEY_EVENT, under the platform's
            // key name and not under "keycode".
            if (name.equals("keycode")) {
                intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, extras.getInt(name)));
            } else if (value instanceof Number) {
                // Every JSON number, whole or not, is put as a long, so 1.5 arrives as 1.
                intent.putExtra(name, ((Number) value).longValue());
            } else if (value instanceof Boolean) {
                intent.putExtra(name, (Boolean) value);
            } else {
                // Any other value, including nested JSON and JSON null, is put as its text.
                intent.putExtra(name, String.valueOf(value));
            }
        }
        return intent;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns the first active notification with that id, whatever its tag, and throws when none
     * is posted.
     */
    private Notification notification(int id) {
        for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
            if (posted.getId() == id) {
                return posted.getNotification();
            }
        }
        throw new IllegalStateException("no notification " + id);
    }

    /** Id, title, text (from the extras or the custom layout's text views) and action titles. */
    private String describe(StatusBarNotification posted) {
        Notification notification = posted.getNotification();
        // For example 3 "Title" "Text" (sound alarmsound) [Stop]; a missing title or text prints
        // as null when the other is present.
        StringBuilder text = new StringBuilder().append(posted.getId());
        CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence body = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        if (title != null || body != null) {
            text.append(" \"").append(title).append("\" \"").append(body).append('"');
        }
        // The app's own sound it rings with (on Android 8+ its channel's)
        android.app.NotificationChannel channel = notificationManager().getNotificationChannel(notification.getChannelId());
        android.net.Uri sound = channel != null ? channel.getSound() : notification.sound;
        if (sound != null && "android.resource".equals(sound.getScheme())) {
            text.append(" (sound ").append(sound.getLastPathSegment()).append(')');
        }
        // A custom layout is inflated to read what the shade would show: every text view's text,
        // whether artwork is shown, and the play button's state.
        if (notification.contentView != null) {
            View view = notification.contentView.apply(app, null);
            for (TextView textView : textViews(view, new ArrayList<>())) {
                text.append(" \"").append(textView.getText()).append('"');
            }
            View artwork = view.findViewById(app.getResources().getIdentifier("notification_artwork", "id", app.getPackageName()));
            // Artwork counts only when the image is not made from the app's mx_audio_artwork
            // drawable.
            if (artwork != null && shadowOf(((android.widget.ImageView) artwork).getDrawable()).getCreatedFromResId()
                    != app.getResources().getIdentifier("mx_audio_artwork", "drawable", app.getPackageName())) {
                text.append(" [artwork]");
            }
            int buttonId = app.getResources().getIdentifier("notification_button_play", "id", app.getPackageName());
            View button = view.findViewById(buttonId);
            if (button != null) {
                int drawable = shadowOf(((android.widget.ImageView) button).getDrawable()).getCreatedFromResId();
                // The pause icon means the player is playing, so the button shows [pause]; any
                // other drawable shows [play].
                text.append(drawable == android.R.drawable.ic_media_pause ? " [pause]" : " [play]");
            }
        }
        if (notification.actions != null) {
            for (Notification.Action action : notification.actions) {
                text.append(" [").append(action.title).append(']');
            }
        }
        return text.toString();
    }

    /**
     * Depth-first, in child order; a TextView subclass such as a Button counts and is not searched
     * further.
     */
    private static List<TextView> textViews(View view, List<TextView> found) {
        if (view instanceof TextView) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                textViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** The shade removes a tapped notification that cancels itself. */
    private void cancelIfAutoCancel(int id) {
        // Only a notification with FLAG_AUTO_CANCEL is cancelled, by its own tag and id.
        for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
            if (posted.getId() == id && (posted.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                notificationManager().cancel(posted.getTag(), id);
            }
        }
    }

    /**
     * Sends the first action whose title matches; false lets the caller look for a view id
     * instead.
     */
    private static boolean sendAction(Notification notification, String title) throws PendingIntent.CanceledException {
        for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
            if (title.contentEquals(action.title)) {
                action.actionIntent.send();
                return true;
            }
        }
        return false;
    }

    /**
     * Keys are stored as URL text, so each is turned into a DataSource to compare with the
     * player's; a source not found gets null.
     */
    private ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        for (Map.Entry<String, ShadowMediaPlayer.MediaInfo> entry : media.entrySet()) {
            if (DataSource.toDataSource(entry.getKey()).equals(source)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Answers the activity's last permission request, granting only the named permission and only
     * when yes; every other asked permission is denied.
     */
    private void permit(String permission, boolean yes) {
        Activity activity = controller.get();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] answers = new int[request.requestedPermissions.length];
        for (int i = 0; i < answers.length; i++) {
            boolean granted = yes && request.requestedPermissions[i].equals(permission);
            if (granted) {
                shadowOf(app).grantPermissions(permission);
            }
            answers[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Android hands the permission controller's answer back to the activity that asked
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", answers);
        // Delivered under the request code the activity used, so its onRequestPermissionsResult
        // sees the answers.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
    }

    /** A local file the app hands over by its descriptor: its length comes from its MP3 frames. */
    private String localFile(FileDescriptor fd, long offset) {
        // The key is unique per descriptor and offset, and is what mediaInfo later finds in the
        // media map.
        String key = "fd " + System.identityHashCode(fd) + "@" + offset;
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            // Reads the file from the offset to its end; the loop keeps reading until the buffer
            // is full or a read returns nothing.
            ByteBuffer bytes = ByteBuffer.allocate((int) Math.max(0, channel.size() - offset));
            while (bytes.hasRemaining() && channel.read(bytes, offset + bytes.position()) > 0) {
            }
            int ms = mp3Length(bytes.array());
            // A file with no MP3 frame gets null info, so it fails to open like a broken source.
            media.put(key, ms > 0 ? new ShadowMediaPlayer.MediaInfo(ms, 0) : null);
        } catch (IOException e) {
            media.put(key, null);
        }
        return key;
    }

    /** The playing time of the MPEG audio layer III frames in the bytes, in ms. */
    private static int mp3Length(byte[] b) {
        // Layer III bitrates in kbps by header index, for MPEG-1 and for MPEG-2 and 2.5; index 15
        // is never used because the header check drops it.
        int[] kbps1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] kbps2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        double ms = 0;
        // Walks the bytes frame by frame; bytes that do not start a valid frame header are skipped
        // one at a time.
        for (int at = 0; at + 4 <= b.length; ) {
            int h = (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
            int version = h >> 19 & 3, bitrate = h >> 12 & 15, rateIndex = h >> 10 & 3;
            // Needs the 11-bit sync, no reserved version, layer bits for Layer III, a bitrate that
            // is neither free nor bad, and no reserved sample-rate index.
            if (h >>> 21 != 0x7ff || version == 1 || (h >> 17 & 3) != 1 || bitrate == 0 || bitrate == 15 || rateIndex == 3) {
                at++;
                continue;
            }
            // MPEG-1 keeps the base rate, MPEG-2 halves it and MPEG-2.5 quarters it.
            int rate = new int[] {44100, 48000, 32000}[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            int samples = version == 3 ? 1152 : 576;
            // Frame length in bytes plus the padding bit; for example 128 kbps at 44100 Hz MPEG-1
            // gives 144 * 128 * 1000 / 44100 = 417 bytes.
            at += samples / 8 * (version == 3 ? kbps1 : kbps2)[bitrate] * 1000 / rate + (h >> 9 & 1);
            // Each frame adds its samples' playing time, for example 1152 / 44100 s, about 26.1
            // ms.
            ms += samples * 1000.0 / rate;
        }
        return (int) ms;
    }

    /** The device's microphone: silence, as many samples as the device's clock has run since the first read. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final AudioRecord record;
        private long start = -1;
        private long delivered;

        Microphone(AudioRecord record) {
            this.record = record;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            long now = SystemClock.uptimeMillis();
            // The clock starts at the first read, so the recording starts with nothing due.
            start = start < 0 ? now : start;
            // For example at 16000 Hz mono, 250 ms after the first read 4000 samples are due, less
            // those already delivered.
            long due = (now - start) * record.getSampleRate() * record.getChannelCount() / 1000 - delivered;
            if (due <= 0) {
                // With nothing due, a short real sleep keeps a blocking read loop from spinning,
                // and zero samples are returned.
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
            int n = (int) Math.min(size, due);
            Arrays.fill(data, offset, offset + n, (short) 0);
            delivered += n;
            return n;
        }
    }

    /** The device held at that orientation, as the accelerometer reports it. */
    private void turn(int degrees) {
        // Gravity is split over x and y by the angle; 0 degrees gives y = 9.81, upright, and 90
        // degrees gives x = -9.81.
        double angle = Math.toRadians(90 - degrees);
        float[] values = {(float) (-9.81 * Math.cos(angle)), (float) (9.81 * Math.sin(angle)), 0f};
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The event goes straight to the registered listeners, stamped with the current elapsed
        // time.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** The clock moves to the earliest scheduled alarm, which fires as AlarmManager would. */
    private void alarm() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = shadowOf(alarms);
        ShadowAlarmManager.ScheduledAlarm next = shadow.peekNextScheduledAlarm();
        if (next == null) {
            print("no alarm scheduled");
            return;
        }
        // Wall-clock alarm types are compared with the wall clock; the others with time since
        // boot.
        long now = next.type == AlarmManager.RTC || next.type == AlarmManager.RTC_WAKEUP
                ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
        if (next.triggerAtTime > now) {
            // At once, as after a sleep: work that fell due meanwhile runs once, not once per period
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(next.triggerAtTime - now));
        }
        // Fires the earliest alarm only; later alarms need another alarm line.
        shadow.fireAlarm(next);
    }

    /** The app's media players that are playing: the raw sound's name or "stream", and whether it loops. */
    private void sounds() {
        boolean none = true;
        // Every player created since start is checked, and only those started and not paused or
        // stopped are listed.
        for (android.media.MediaPlayer player : players) {
            ShadowMediaPlayer shadow = shadowOf(player);
            if (shadow.getState() == ShadowMediaPlayer.State.STARTED) {
                // A player set from a raw resource shows that resource's name; one with no
                // resource id is shown as a stream.
                int res = shadow.getSourceResId();
                print("sound " + (res != 0 ? app.getResources().getResourceEntryName(res) : "stream") + (player.isLooping() ? " looping" : ""));
                none = false;
            }
        }
        if (none) {
            print("no sound playing");
        }
    }

    /** An FCM data message delivered to FCMService as the push host delivers it. */
    private void push(JSONObject message) throws Exception {
        // Every key of the JSON object becomes a string entry of the message's data.
        Map<String, String> data = new HashMap<>();
        for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, message.getString(key));
        }
        // A new service instance is created for each message.
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
    }

    /**
     * The system's download manager runs the downloads not yet finished: each URL is fetched into its destination,
     * the download gets its status and size, and DOWNLOAD_COMPLETE is broadcast for it.
     */
    private void download() throws Exception {
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        List<Long> finished = new ArrayList<>();
        // Downloads already marked successful or failed are skipped, so each is run once.
        try (Cursor cursor = downloads.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                    continue;
                }
                long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                DownloadManager.Request request = shadowOf(downloads).getRequest(id);
                ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
                if (shadow.getDescription() == null) {
                    // Set before the download is read, so a query for it returns an empty
                    // description.
                    request.setDescription(""); // a download given none reads empty, not as Robolectric's NPE
                }
                try (InputStream in = new URL(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI))).openStream()) {
                    byte[] bytes = readAll(in);
                    File file = new File(shadow.getDestination().getPath());
                    // Parent folders are made first, since the destination may name a folder that
                    // does not exist yet.
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), bytes);
                    shadow.setTotalSize(bytes.length);
                    shadow.setBytesSoFar(bytes.length);
                    shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                } catch (IOException e) {
                    // Any read or write failure marks the download failed; it is still broadcast
                    // below.
                    shadow.setStatus(DownloadManager.STATUS_FAILED);
                }
                finished.add(id);
            }
        }
        // Broadcast only after the cursor is closed, to the app's own package, one intent per
        // finished download.
        for (long id : finished) {
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    /** MusicService's session as a car screen shows it: state, title and artist. */
    public String session() throws Exception {
        MediaSessionCompat session = musicSession();
        PlaybackStateCompat state = session.getController().getPlaybackState();
        // Robolectric's MediaController keeps no metadata: what the app set in its session is what a car screen gets.
        MediaMetadataCompat metadata = (MediaMetadataCompat) stored(stored(session, "mImpl"), "mMetadata");
        String[] names = {"NONE", "STOPPED", "PAUSED", "PLAYING", "FAST_FORWARDING", "REWINDING", "BUFFERING", "ERROR",
                "CONNECTING", "SKIPPING_TO_PREVIOUS", "SKIPPING_TO_NEXT", "SKIPPING_TO_QUEUE_ITEM"};
        // For example PLAYING "A & B" "C"; a session with no metadata shows only its state, and
        // one with no state shows NONE.
        return (state == null ? "NONE" : names[state.getState()])
                + (metadata == null ? "" : " \"" + metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
                + "\" \"" + metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST) + "\"");
    }

    /** MusicService's session, its controllers' commands delivered as the system delivers them. */
    public MediaSessionCompat musicSession() throws Exception {
        // MusicService must have been bound by launch; its first field of the session type is
        // taken.
        Object service = services.get(MusicService.class).get();
        for (Field field : MusicService.class.getDeclaredFields()) {
            if (field.getType() == MediaSessionCompat.class) {
                field.setAccessible(true);
                MediaSessionCompat session = (MediaSessionCompat) field.get(service);
                // Routing is checked on every lookup and installed once.
                routeControls(session);
                return session;
            }
        }
        throw new IllegalStateException("MusicService holds no session");
    }

    /**
     * The system's session service: a controller's transport calls (play, playFromSearch, pause, stop...) reach the
     * session's callback with the caller's identity, as MediaSessionService hands them on (Robolectric drops them).
     */
    private static void routeControls(MediaSessionCompat session) throws Exception {
        // The token's binder is what a MediaController uses to reach the session, so swapping it
        // redirects every controller built from this token.
        MediaSession.Token token = (MediaSession.Token) session.getSessionToken().getToken();
        Field binder = MediaSession.Token.class.getDeclaredField("mBinder");
        Field stub = MediaSession.class.getDeclaredField("mCbStub");
        binder.setAccessible(true);
        stub.setAccessible(true);
        Object controller = binder.get(token);
        Object callback = stub.get(session.getMediaSession());
        // Already routed: a second wrap would make the original binder unreachable for calls the
        // proxy passes on.
        if (Proxy.isProxyClass(controller.getClass()) && Proxy.getInvocationHandler(controller) instanceof Routed) {
            return;
        }
        binder.set(token, Proxy.newProxyInstance(ISessionController.class.getClassLoader(), new Class<?>[] {ISessionController.class},
                (Routed) (proxy, method, args) -> {
                    // A controller method such as play maps to the callback's onPlay.
                    String name = "on" + Character.toUpperCase(method.getName().charAt(0)) + method.getName().substring(1);
                    for (Method on : callback.getClass().getMethods()) {
                        // The callback method takes two more parameters than the controller call;
                        // the first argument stays first, the pid and uid follow, then the
                        // remaining arguments.
                        if (on.getName().equals(name) && args != null && on.getParameterCount() == args.length + 2) {
                            Object[] withCaller = new Object[args.length + 2];
                            withCaller[0] = args[0];
                            withCaller[1] = android.os.Process.myPid();
                            withCaller[2] = android.os.Process.myUid();
                            System.arraycopy(args, 1, withCaller, 3, args.length - 1);
                            return on.invoke(callback, withCaller);
                        }
                    }
                    // Calls with no matching callback method, or with no arguments, go to the
                    // original binder.
                    return method.invoke(controller, args);
                }));
    }

    /**
     * Marks the proxy's handler so routeControls can recognise a binder it has already wrapped.
     */
    private interface Routed extends InvocationHandler {
    }

    /** A private field's value, looked up in the object's class and its superclasses. */
    private static Object stored(Object from, String name) throws Exception {
        // Walks from the object's class up through its superclasses; the last NoSuchFieldException
        // is thrown once Object has been searched.
        for (Class<?> cls = from.getClass(); ; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(from);
            } catch (NoSuchFieldException e) {
                if (cls.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** The in-app browser's web view, wherever the plugin put it. */
    public WebView inAppWebView() {
        // Throws when no in-app web view is in the activity's view tree, so browser commands fail
        // loudly instead of doing nothing.
        InAppWebView found = find(controller.get().getWindow().getDecorView());
        if (found == null) {
            throw new IllegalStateException("the in-app browser is not shown");
        }
        return found;
    }

    /**
     * Depth-first; the first InAppWebView found is returned.
     */
    private static InAppWebView find(View view) {
        if (view instanceof InAppWebView) {
            return (InAppWebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                InAppWebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The web view's engine starts and finishes loading the URL, as a browser engine would. */
    private void page(String url) {
        WebView view = inAppWebView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The URL is added to the view's history first, so getUrl and the history count show it
        // during the callbacks.
        shadowOf(view).pushEntryToHistory(url);
        client.onPageStarted(view, url, null);
        // No content is loaded; only the client's start and finish callbacks run, with no favicon.
        client.onPageFinished(view, url);
    }

    /** A link tapped in the page: the client decides, then the page loads if it was let through. */
    private void link(String url) {
        WebView view = inAppWebView();
        // A true answer means the app handled the URL itself and the page stays as it is.
        if (shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
            print("link kept by the app");
        } else {
            page(url);
        }
    }

    /** A touch in the page, or with "DX DY" a swipe of that many pixels across it. */
    private void touch(String swipe) {
        WebView view = inAppWebView();
        // An empty argument is a plain tap; otherwise the first two words are the x and y
        // distances.
        String[] by = swipe.isEmpty() ? new String[] {"0", "0"} : swipe.split(" ");
        float dx = Float.parseFloat(by[0]);
        float dy = Float.parseFloat(by[1]);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 300, 0));
        // Five moves, 10 ms apart, go in equal parts to the end point; for example "100 0" moves x
        // to 320, 340, 360, 380 and 400.
        for (int step = 1; step <= 5 && (dx != 0 || dy != 0); step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE, 300 + dx * step / 5, 300 + dy * step / 5, 0));
        }
        // The touch ends at the swipe's end point, 50 ms after it started.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
    }

    /** The in-app web view: shown or hidden, its margins in the overlay in dp, its page and history, scroll, what the app loaded. */
    private String browser() {
        InAppWebView view = find(controller.get().getWindow().getDecorView());
        if (view == null) {
            return "none";
        }
        // Margins are turned from pixels into dp with the display density and rounded.
        float dp = view.getResources().getDisplayMetrics().density;
        ViewGroup.MarginLayoutParams place = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        WebBackForwardList history = view.copyBackForwardList();
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(view).getLastLoadDataWithBaseURL();
        String js = shadowOf(view).getLastEvaluatedJavascript();
        // For example: shown top 56dp bottom 0dp at URL (2 of 2) scrolled 0, then any loaded data
        // and the last JavaScript run.
        return (view.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + " top " + Math.round(place.topMargin / dp) + "dp bottom " + Math.round(place.bottomMargin / dp) + "dp"
                + " at " + view.getUrl() + " (" + (history.getCurrentIndex() + 1) + " of " + history.getSize() + ")"
                + " scrolled " + view.getScrollY()
                + (data == null ? "" : " data for " + data.baseUrl + " " + data.data)
                + (js == null ? "" : " ran " + js);
    }

    // ---------------------------------------------------------------- the web's part

    /**
     * A local HTTP server on 127.0.0.1 that answers PATH with that content type and body ($PORT is replaced);
     * every request it gets is printed, with its cookies, its X- headers and its body.
     */
    public void serve(String path, String contentType, String body) throws IOException {
        // The server is made on the first serve only; later calls just replace the reply for their
        // path.
        if (server == null) {
            if (serving != null) {
                // Another Device in the same JVM may still hold the fixed port; stopping its
                // server frees it.
                serving.stop(0);
            }
            try {
                // The port the app's stream data (assets/socast_source.json) names.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            } catch (BindException e) {
                print("port 8765 is taken: the app's streams cannot reach this server");
                // Falls back to any free port, which $PORT then names in lines and bodies.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            }
            serving = server;
            server.createContext("/", this::answer);
            server.start();
        }
        // $PORT in the body is replaced here as well, since the port is known only once the server
        // exists.
        replies.put(path, new String[] {contentType, body.replace("$PORT", String.valueOf(port()))});
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] request = readAll(exchange.getRequestBody());
        // The line shows the full request URI, query included, followed by cookies, X- headers and
        // the body when there is one.
        StringBuilder seen = new StringBuilder("server got " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            if (header.getKey().equalsIgnoreCase("Cookie") || header.getKey().toLowerCase().startsWith("x-")) {
                seen.append(' ').append(header.getKey()).append('=').append(header.getValue());
            }
        }
        if (request.length > 0) {
            seen.append(" body=").append(new String(request, StandardCharsets.UTF_8));
        }
        print(seen.toString());
        String[] reply = replies.get(path);
        // A reply served for /echo wins; otherwise /echo sends the request body back and sets a
        // session cookie holding its length.
        if (reply == null && path.equals("/echo")) {
            reply = new String[] {"text/plain", new String(request, StandardCharsets.UTF_8)};
            // Set past Headers' normalizing ("Set-cookie"), so the header goes out as servers write it.
            try {
                Field map = Headers.class.getDeclaredField("map");
                map.setAccessible(true);
                @SuppressWarnings("unchecked")
                Map<String, List<String>> raw = (Map<String, List<String>>) map.get(exchange.getResponseHeaders());
                raw.put("Set-Cookie", java.util.Collections.singletonList("session=" + request.length));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // Unknown paths get a 404 with the text "not found".
        byte[] body = reply == null ? "not found".getBytes(StandardCharsets.UTF_8) : reply[1].getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", reply == null ? "text/plain" : reply[0]);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until a read returns 0 or -1.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /**
     * Stops at once; the static serving field still names the server, so a later serve on another
     * Device stops it again.
     */
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Synchronized because the server's thread and the main thread both print; the lock is the
     * Device itself.
     */
    private synchronized void print(String text) {
        printed.add(text);
        System.out.println(text);
    }
}
