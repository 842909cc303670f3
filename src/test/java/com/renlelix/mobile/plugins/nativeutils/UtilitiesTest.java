/*
 * Runs NativeUtils actions through Cordova's bridge in a Robolectric app driven by a Device
 * harness, which is started before each test and has its server stopped after it. Actions that
 * answer at once are read from the list exec returns, through call(). Actions answered from a
 * background thread are found by polling device.results from the size it had before the exec,
 * through later() and the helpers built on it. Side effects are checked through device.printed,
 * which holds the harness server's request lines and the intents started, and through Robolectric
 * shadows. Orientation tests feed turns with device.line and read what the listener's kept
 * callback sends.
 */
package com.renlelix.mobile.plugins.nativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;
import android.webkit.WebView;

import com.raldedor.player.Device;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Jobs 2, 4-10, 17-19 and 22: NativeUtils' utility actions, called through Cordova's bridge. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /**
     * Lets start() read the running test's method name, which picks whether the device gets an
     * accelerometer.
     */
    @Rule
    public final TestName name = new TestName();
    /**
     * JUnit makes a new test instance for each test, so each test gets its own Device.
     */
    private final Device device = new Device();

    @Before
    public void start() throws Exception {
        // A device without an accelerometer is made so from the start.
        device.hasAccelerometer = !name.getMethodName().startsWith("withoutAnAccelerometer");
        device.start();
    }

    @After
    public void stop() {
        // JUnit runs this after every test, including ones whose assertions failed, so each test's
        // server is stopped.
        device.stopServer();
    }

    /** The one result an action answers at once. */
    private Device.Result call(String action, String args) throws Exception {
        List<Device.Result> results = device.exec("NativeUtils", action, args);
        // An action that answers later, or not at all, gives an empty list and fails here, so such
        // actions go through exec and later() instead.
        assertEquals(action + " answers once", 1, results.size());
        return results.get(0);
    }

    /** The next result after the first {@code before}, which a background thread sends. */
    private Device.Result later(int before) throws Exception {
        // The caller reads before as the results' size ahead of its exec, so index before is the
        // first result it has not yet seen; this polls up to 2000 times until that index exists.
        for (int i = 0; i < 2000 && device.results.size() <= before; i++) {
            device.waitFor(20);
        }
        assertTrue("no result came", device.results.size() > before);
        // Only the first new result is returned, even if several came.
        return device.results.get(before);
    }

    private JSONObject xhr(String args) throws Exception {
        int before = device.results.size();
        // PORT in the arguments is replaced by the harness server's port, so the URL reaches that
        // server.
        device.exec("NativeUtils", "xhrSend", args.replace("PORT", String.valueOf(device.port())));
        Device.Result result = later(before);
        // xhrSend answers OK even for a 404 or a refused connection; the outcome is carried in the
        // JSON's status field.
        assertEquals("OK", result.status);
        return (JSONObject) result.value;
    }

    private void assertResult(String status, Object value, Device.Result result) {
        // Status and value are joined as text, so a failure message shows both, and an int 1
        // matches an expected 1 or "1" alike.
        assertEquals(status + " " + value, result.status + " " + result.value);
    }

    // ---------------------------------------------------------------- getNextLog

    @Test
    public void getNextLogServesTheAppsLogLinesInOrderAndRefusesASecondCallWhileReading() throws Exception {
        // The plugin's thread pool is held busy, so the first read waits until it is let go.
        CordovaInterfaceImpl cordova = ReflectionHelpers.getField(device.controller.get(), "cordovaInterface");
        // A single-thread pool is put in place of Cordova's own and is kept busy by a task waiting
        // on the latch, so getNextLog's background read queues behind it.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        CountDownLatch busy = new CountDownLatch(1);
        pool.execute(() -> awaitQuietly(busy));
        ReflectionHelpers.setField(CordovaInterfaceImpl.class, cordova, "threadPool", pool);
        int before = device.results.size();

        // The first getNextLog answers nothing at once; its line comes later from the pool.
        assertTrue(device.exec("NativeUtils", "getNextLog", "[]").isEmpty());
        // While that read is pending, a second call is refused at once with ERROR and an empty
        // value, and this result takes index before.
        assertResult("ERROR", "", call("getNextLog", "[]"));
        // Releasing the latch lets the queued read run.
        busy.countDown();
        // logcat's lines with this process's id, served one a call in the order they were logged, until used up
        String head = "\\d\\d-\\d\\d [\\d:.]{12} +" + android.os.Process.myPid() + " +" + android.os.Process.myPid() + " ";
        List<String> served = new ArrayList<>();
        // The head pattern expects a logcat time stamp and this process's id in both the process
        // and thread columns. The refused call's result sits at index before, so the first served
        // line is at before + 1.
        Device.Result line = later(before + 1);
        // Reads until a non-OK answer, capped at 200 lines.
        for (; line.status.equals("OK") && served.size() < 200; line = nextLog()) {
            assertTrue(line.value.toString(), line.value.toString().matches(head + "[VDIWEA] .+: .*"));
            // Stripping the head leaves "level tag: message", e.g. "W UtilitiesTest: after the
            // read".
            served.add(line.value.toString().replaceFirst(head, ""));
        }
        assertResult("ERROR", "", line);
        // The second line's index must be exactly one past the first's, so both are served and in
        // logged order.
        assertTrue(served.toString(), served.indexOf("I Crashlytics: Crashlytics started for package com.raldedor.player.firebase")
                == served.indexOf("I Fabric: Starting Fabric for app identifier com.raldedor.player.firebase, package com.raldedor.player.firebase") + 1);

        // The read cleared the log: a line logged after it is the one that comes back.
        android.util.Log.w("UtilitiesTest", "after the read");
        // Only the line logged after the read comes back, not any of the lines already served.
        Device.Result logged = nextLog();
        assertEquals("OK W UtilitiesTest: after the read", logged.status + " " + logged.value.toString().replaceFirst(head, ""));
        pool.shutdown();
    }

    private Device.Result nextLog() throws Exception {
        int before = device.results.size();
        device.exec("NativeUtils", "getNextLog", "[]");
        return later(before);
    }

    private static void awaitQuietly(CountDownLatch latch) {
        try {
            // Restores the interrupt flag that await() clears when it throws.
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- xhrSend and cookies

    @Test
    public void xhrSendPostsHeadersAndBodyAndAnswersStatusHeadersAndText() throws Exception {
        device.serve("/plain", "text/plain", "hello");

        // The arguments are headers, method, URL and an optional body; /echo answers with the body
        // it got.
        JSONObject reply = xhr("[{\"X-A\":\"1\"},\"POST\",\"http://127.0.0.1:PORT/echo\",\"body\"]");

        // The server sees the header name as X-a and its value as a list.
        assertTrue(device.printed.contains("server got POST /echo X-a=[1] body=body"));
        assertEquals(4, reply.getInt("readyState"));
        assertEquals(200, reply.getInt("status"));
        assertEquals("body", reply.getString("responseText"));
        // Response headers come back keyed by name, each with an array of values.
        assertEquals("session=4", reply.getJSONObject("responseHeaders").getJSONArray("Set-Cookie").getString(0));
        assertEquals("text/plain", reply.getJSONObject("responseHeaders").getJSONArray("Content-type").getString(0));
    }

    @Test
    public void aSetCookieIsSentBackUntilCookiesAreCleared() throws Exception {
        device.serve("/plain", "text/plain", "hello");
        // This POST makes the server set a cookie that the next request must carry.
        xhr("[{},\"POST\",\"http://127.0.0.1:PORT/echo\",\"abc\"]");

        assertEquals("hello", xhr("[{},\"GET\",\"http://127.0.0.1:PORT/plain\"]").getString("responseText"));
        assertTrue(device.printed.contains("server got GET /plain Cookie=[session=3]"));

        device.exec("NativeUtils", "clearCookies", "[]");
        xhr("[{},\"GET\",\"http://127.0.0.1:PORT/plain?after\"]");
        // The exact match shows that no Cookie part follows on the server's line once cookies are
        // cleared.
        assertTrue(device.printed.contains("server got GET /plain?after"));
    }

    @Test
    public void headerValuesOfAnyTypeAreSentAndAnErrorStatusGivesEmptyText() throws Exception {
        device.serve("/plain", "text/plain", "hello");

        JSONObject reply = xhr("[{\"X-N\":2,\"X-B\":true},\"GET\",\"http://127.0.0.1:PORT/missing\"]");

        String seen = device.printed.stream().filter(line -> line.startsWith("server got GET /missing")).findFirst().get();
        // A number and a boolean header value are each sent as their text.
        assertTrue(seen, seen.contains("X-n=[2]") && seen.contains("X-b=[true]"));
        assertEquals(404, reply.getInt("status"));
        assertEquals("", reply.getString("responseText"));
    }

    @Test
    public void aRefusedConnectionGivesStatusZeroAndEmptyText() throws Exception {
        device.serve("/plain", "text/plain", "hello");
        int closed;
        // The socket is closed when the try block ends, so the port is free and most likely has no
        // listener when the request is sent.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }

        JSONObject reply = xhr("[{},\"GET\",\"http://127.0.0.1:" + closed + "/\"]");

        assertEquals(4, reply.getInt("readyState"));
        assertEquals(0, reply.getInt("status"));
        assertEquals(0, reply.getJSONObject("responseHeaders").length());
        assertEquals("", reply.getString("responseText"));
    }

    // ---------------------------------------------------------------- external settings

    @Test
    public void savedSettingsLoadBack() throws Exception {
        // A save answers OK with an empty value; the load returns the text with a trailing
        // newline.
        assertResult("OK", "", call("saveExternalSettings", "[\"a=1\"]"));
        assertResult("OK", "a=1\n", call("loadExternalSettings", "[]"));
    }

    @Test
    public void aSaveReplacesTheFileAndNoArgumentEmptiesIt() throws Exception {
        call("saveExternalSettings", "[\"a=1\\nb=2\\nc=3\"]");
        call("saveExternalSettings", "[\"d=4\"]");
        // The second save replaces the three lines instead of adding to them.
        assertResult("OK", "d=4\n", call("loadExternalSettings", "[]"));

        call("saveExternalSettings", "[]");
        assertResult("OK", "", call("loadExternalSettings", "[]"));
    }

    @Test
    public void settingsNeedAFileAndMountedStorage() throws Exception {
        // Before any save there is no file to read.
        assertResult("ERROR", "cannot read from file", call("loadExternalSettings", "[]"));
        call("saveExternalSettings", "[\"a=1\"]");

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Read-only storage refuses the save, yet the earlier file still loads unchanged.
        assertResult("ERROR", "not writeable", call("saveExternalSettings", "[\"b=2\"]"));
        assertResult("OK", "a=1\n", call("loadExternalSettings", "[]"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertResult("ERROR", "not readable", call("loadExternalSettings", "[]"));
    }

    // ---------------------------------------------------------------- small answers

    @Test
    public void formatTimestampUsesSecondsAndTheDeviceTimeZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            Locale.setDefault(Locale.US);
            // 1500000000 seconds is 2017-07-14 02:40 UTC, which is 11:40 on a Friday in Tokyo at
            // UTC+9; Locale.US makes EEE give "Fri".
            assertResult("OK", "2017-07-14 11:40 Fri", call("formatTimestamp", "[1500000000,\"yyyy-MM-dd HH:mm EEE\"]"));
        } finally {
            // Both defaults are JVM-wide, so they are restored even when the assertion fails.
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }

    @Test
    public void versionNumberAndPackageNameComeFromTheManifest() throws Exception {
        assertResult("OK", "1.0.0", call("getVersionNumber", "[]"));
        // getPackageName answers the app's label, while the package itself is com.raldedor.player,
        // as the settings intent below shows.
        assertResult("OK", "Raldedor Player", call("getPackageName", "[]"));
    }

    @Test
    public void copyToClipboardPutsTheTextOrEmptyMarkerThere() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) device.app.getSystemService(Context.CLIPBOARD_SERVICE);

        assertResult("OK", "", call("copyToClipboard", "[\"x\"]"));
        assertEquals("x", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        call("copyToClipboard", "[]");
        // With no argument, the literal text <empty> is put on the clipboard.
        assertEquals("<empty>", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void moveAppToBackgroundMovesTheTaskBack() throws Exception {
        assertFalse(NativeUtils.isInBackground());

        assertResult("OK", "", call("moveAppToBackground", "[]"));

        // Robolectric's activity shadow records that moveTaskToBack was called.
        assertTrue(shadowOf(device.controller.get()).isTaskMovedToBack());
        assertTrue(device.printed.contains("app in background"));
        assertTrue(NativeUtils.isInBackground());
    }

    @Test
    public void enableAutoplayLetsTheWebViewPlayWithoutAGesture() throws Exception {
        CordovaWebView appView = ReflectionHelpers.getField(device.controller.get(), "appView");
        WebView webView = (WebView) appView.getEngine().getView();
        // Cordova's engine already clears it at start; here the web view asks for a gesture again.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(true);

        // enableAutoplay sends no result.
        assertTrue(device.exec("NativeUtils", "enableAutoplay", "[]").isEmpty());

        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
    }

    @Test
    public void batteryOptimizationIsReportedAndItsScreenOpened() throws Exception {
        assertResult("OK", 1, call("getBatteryOptimization", "[]"));
        PowerManager power = (PowerManager) device.app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(device.app.getPackageName(), true);
        // The answer is 1 while the app is under battery optimization and 0 once the power manager
        // reports it as ignoring them.
        assertResult("OK", 0, call("getBatteryOptimization", "[]"));

        assertResult("OK", "", call("showBatteryOptimizationDialog", "[]"));
        // The harness prints each started intent in its URI form.
        assertTrue(device.printed.contains("intent #Intent;action=android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS;end"));
    }

    @Test
    public void openAppSettingsOpensThisAppsDetailsScreen() throws Exception {
        assertResult("OK", "", call("openAppSettings", "[]"));
        assertTrue(device.printed.contains("intent package:com.raldedor.player#Intent;"
                + "action=android.settings.APPLICATION_DETAILS_SETTINGS;category=android.intent.category.DEFAULT;launchFlags=0x50800000;end"));
    }

    // ---------------------------------------------------------------- orientation

    /** The orientations reported (to the listener's callback) after each turn. */
    private String turns(String callbackId, int... degrees) throws Exception {
        StringBuilder seen = new StringBuilder();
        for (int angle : degrees) {
            int before = device.results.size();
            // Each turn may give zero or more results; each must come on the listener's callback
            // with keep set, and a turn that gives none adds nothing to the string.
            device.line("turn " + angle);
            for (Device.Result result : device.results.subList(before, device.results.size())) {
                assertEquals(callbackId, result.callbackId);
                assertTrue(result.keep);
                seen.append(angle).append('=').append(result.value).append(' ');
            }
        }
        return seen.toString().trim();
    }

    private String enableOrientation() throws Exception {
        // The enable call answers once with an empty value and keep set, so the same callback can
        // carry later orientation events.
        Device.Result first = call("enableOrientationListener", "[]");
        assertTrue(first.keep);
        assertEquals("", first.value);
        return first.callbackId;
    }

    @Test
    public void orientationEventsFollowTurnsUntilDisabled() throws Exception {
        String id = enableOrientation();
        assertEquals("0=portrait-primary 270=landscape-primary", turns(id, 0, 270));

        assertResult("OK", "", call("disableOrientationListener", "[]"));
        // Once disabled, turns give no results, so the string is empty.
        assertEquals("", turns(id, 0, 90));
    }

    @Test
    public void orientationBandsReportOnceAndTheirGapsKeepTheLast() throws Exception {
        String id = enableOrientation();

        // Each band reports only when the orientation changes: 20 and 200 stay in the band already
        // reported, and 45, 135, 225 and 315 fall in gaps that keep the last value.
        assertEquals("0=portrait-primary 95=landscape-secondary 170=portrait-secondary 250=landscape-primary 340=portrait-primary",
                turns(id, 0, 20, 45, 95, 135, 170, 200, 225, 250, 315, 340));
    }

    @Test
    public void aPausedAppGetsNoOrientationEventsAndTheSameCallbackAfterResume() throws Exception {
        String id = enableOrientation();
        assertEquals("0=portrait-primary", turns(id, 0));

        device.line("pause");
        assertEquals("", turns(id, 270));
        device.line("resume");
        // A turn made while paused is not reported, so the first turn after resume reports 270 on
        // the same callback id.
        assertEquals("270=landscape-primary 0=portrait-primary", turns(id, 270, 0));
    }

    @Test
    public void withoutAnAccelerometerNoOrientationEventsCome() throws Exception {
        String id = enableOrientation();
        // The test name's prefix made start() build the device without an accelerometer.
        assertEquals("", turns(id, 0, 270));
    }
}
