/*
 * Tests the NativeUtils alarm features on a device in a fixed time zone, with alarm times counted
 * from the real clock. Most tests call save, which opens the setup callback and stores a one-off
 * alarm due in one hour and a daily one due in two. Device lines stand in for system events: alarm
 * fires the next scheduled alarm, tap presses a notification or one of its actions, and close,
 * pause and resume change the app's state. The notifications and sounds lines print what is
 * showing. Every status the page would see arrives on the setup callback, read with statuses and
 * lastStatus.
 */
package com.renlelix.mobile.plugins.nativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.raldedor.player.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Jobs 21 and 23: alarms saved by the page, fired by AlarmManager, their notification with Stop and Snooze,
 * the snooze control (AlarmSnoozeControlReceiver, AlarmSnoozeChangeActivity) and the launch replies.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * How a ringing alarm 1 notification prints: title, text and its two actions.
     */
    private static final String WAKE = "\"Wake up\" \"Radio alarm\" [Stop] [Snooze]";
    private Device device;
    /** Alarm 1 (once) in one hour, alarm 2 (daily) in two, both in seconds as the page passes them. */
    private long at1;
    private long at2;

    @Before
    public void setUp() throws Exception {
        // The fixed zone makes the formatted snooze time and the next-day time of the daily alarm
        // come out the same on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        device = new Device().start();
        // The page passes seconds, so the clock is divided by 1000. Scheduled trigger times come
        // back in milliseconds, which is why the checks multiply by 1000.
        at1 = System.currentTimeMillis() / 1000 + 3600;
        at2 = at1 + 3600;
    }

    /** The next test is a new process: a push message kept for the page's next registration goes with this one. */
    /** setupAlarm (callback NativeUtils1), then saveAlarms with alarms 1 and 2 and the given ones. */
    private void save(String more) throws Exception {
        // setupAlarm is the test's first NativeUtils call, so its kept callback is NativeUtils1,
        // and saveAlarms then answers SAVED on it.
        device.exec("NativeUtils", "setupAlarm", "[]");
        device.exec("NativeUtils", "saveAlarms", "[{\"id\":1,\"title\":\"Wake up\",\"text\":\"Radio alarm\",\"at\":" + at1
                + "},{\"id\":2,\"title\":\"Daily\",\"text\":\"Every day\",\"at\":" + at2 + ",\"every\":\"day\"}" + more + "]");
    }

    /** What the lines printed. */
    private List<String> run(String... lines) throws Exception {
        int before = device.printed.size();
        for (String line : lines) {
            device.line(line);
        }
        // The new lines are copied so that later printing does not change the returned list.
        return new ArrayList<>(device.printed.subList(before, device.printed.size()));
    }

    /** The statuses the setup callback got so far. */
    private List<Object> statuses() {
        List<Object> values = new ArrayList<>();
        for (Device.Result result : device.resultsFor("NativeUtils1")) {
            values.add(result.value);
        }
        return values;
    }

    private Object lastStatus() {
        List<Object> values = statuses();
        // Throws an index error if the callback has received nothing yet.
        return values.get(values.size() - 1);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> scheduled() {
        // Reads the shadow AlarmManager, so only alarms still scheduled with the system are
        // listed.
        return shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    // ---------------------------------------------------------------- one test a job

    @Test
    public void setupKeepsItsCallbackAndSavedAlarmsAreSetForTheirTime() throws Exception {
        // setupAlarm keeps its callback open and gives no result at once.
        assertTrue(device.exec("NativeUtils", "setupAlarm", "[]").isEmpty());
        device.exec("NativeUtils", "saveAlarms", "[{\"id\":1,\"title\":\"Wake up\",\"at\":" + at1 + "}]");

        assertEquals(Arrays.asList("SAVED"), statuses());
        assertTrue(device.resultsFor("NativeUtils1").get(0).keep);
        assertEquals(1, scheduled().size());
        assertEquals(at1 * 1000, scheduled().get(0).triggerAtTime);
        // A second setupAlarm answers at once instead of keeping its callback.
        assertEquals("OK2", device.exec("NativeUtils", "setupAlarm", "[]").get(0).value);
    }

    @Test
    public void firedAlarmPlaysWithItsSilentNotificationUntilStopped() throws Exception {
        save("");
        run("alarm");
        assertEquals("PLAY", lastStatus());

        assertEquals(Arrays.asList("notification 1 " + WAKE, "sound alarmsound looping"),
                run("exec NativeUtils playAlarmSound []", "notifications", "sounds").subList(1, 3));
        assertEquals("no sound playing", run("exec NativeUtils stopAlarmSound []", "sounds").get(1));
    }

    @Test
    public void stopAlarmAnswersStopAndRemovesTheNotification() throws Exception {
        save("");
        run("alarm", "exec NativeUtils playAlarmSound []", "exec NativeUtils stopAlarm []");

        assertEquals("STOP", lastStatus());
        assertTrue(run("notifications").isEmpty());
    }

    @Test
    public void snoozeShowsTheControlAndTheSnoozeFiresAfterItsDelay() throws Exception {
        save("");
        run("alarm");
        long before = System.currentTimeMillis();
        run("exec NativeUtils snoozeAlarm []");
        long after = System.currentTimeMillis();

        assertEquals("SNOOZE", lastStatus());
        // The snooze control takes id -1 and shows a fire time 600000 ms (ten minutes) after the
        // snooze, in h:mm a. The time is checked against both ends of the call, since the minute
        // may turn during it.
        String shown = run("notifications").get(0);
        SimpleDateFormat time = new SimpleDateFormat("h:mm a");
        assertTrue(shown, shown.matches("notification -1 \"Snoozing: Set for \\d{1,2}:\\d\\d [AP]M\" \"Slide to stop alarm\" \\[STOP\\] \\[CHANGE\\]"));
        assertTrue(shown, shown.contains(time.format(new Date(before + 600000))) || shown.contains(time.format(new Date(after + 600000))));

        // The snooze fires with alarm 1's texts, under id 1000001.
        run("alarm");
        assertEquals("PLAY", lastStatus());
        assertEquals("notification 1000001 " + WAKE, run("exec NativeUtils playAlarmSound []", "notifications").get(1));
    }

    @Test
    public void snoozeControlViewChangeAndStopReachThePage() throws Exception {
        save("");
        run("alarm", "exec NativeUtils snoozeAlarm []");

        // Tapping CHANGE on the control brings the app forward with SHOW_SET. Tapping the control
        // body gives SHOW_SAVED, and STOP gives SNOOZE_STOP.
        assertTrue(run("tap -1 CHANGE").contains("app in front"));
        assertEquals("SHOW_SET", lastStatus());
        assertTrue(run("tap -1").contains("app in front"));
        assertEquals("SHOW_SAVED", lastStatus());
        run("tap -1 STOP");
        assertEquals("SNOOZE_STOP", lastStatus());
    }

    @Test
    public void cancelSnoozeRemovesTheControlAndTheSnooze() throws Exception {
        save("");
        run("alarm", "exec NativeUtils snoozeAlarm []", "exec NativeUtils cancelSnooze []");

        assertTrue(run("notifications").isEmpty());
        // The next alarm to fire is the daily one, not the snooze
        run("alarm");
        assertEquals("notification 2 \"Daily\" \"Every day\" [Stop] [Snooze]", run("exec NativeUtils playAlarmSound []", "notifications").get(1));
    }

    @Test
    public void notificationStopAndSnoozeActionsReachThePlugin() throws Exception {
        save("");
        // The actions on the ringing notification work like the plugin calls. Snooze replaces the
        // notification with the control, and Stop on the snoozed ring clears everything.
        run("alarm", "exec NativeUtils playAlarmSound []", "tap 1 Snooze");
        assertEquals("SNOOZE", lastStatus());
        assertTrue(run("notifications").get(0).startsWith("notification -1 \"Snoozing"));

        run("alarm", "exec NativeUtils playAlarmSound []", "tap 1000001 Stop");
        assertEquals("STOP", lastStatus());
        assertTrue(run("notifications").isEmpty());
    }

    @Test
    public void timezoneNamesTheZoneAndClearAlarmAnswersOk() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // Answers the default zone's ID followed by its short name in brackets.
        assertEquals("Asia/Tokyo (JST)", device.exec("NativeUtils", "getAlarmTimezone", "[]").get(0).value);
        assertEquals("OK", device.exec("NativeUtils", "clearAlarm", "[]").get(0).value);
    }

    @Test
    public void alarmOfAClosedAppRingsAndItsTapLaunchesTheApp() throws Exception {
        save("");
        // With the app closed, the alarm notification carries the sound itself.
        run("close", "alarm");
        assertEquals("notification 1 \"Wake up\" \"Radio alarm\" (sound alarmsound) [Stop] [Snooze]", run("notifications").get(0));

        // Tapping it launches the app and clears it, and the page's next setup is told LAUNCH.
        assertTrue(run("tap 1").contains("app in front"));
        assertTrue(run("notifications").isEmpty());
        assertEquals("LAUNCH", launchReply());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void resumeRemovesTheRingingNotification() throws Exception {
        save("");
        // Coming back to the front clears a ringing notification.
        run("alarm", "exec NativeUtils playAlarmSound []", "pause", "resume");
        assertTrue(run("notifications").isEmpty());
    }

    @Test
    public void controlStopWhileClosedCancelsTheSnooze() throws Exception {
        save("");
        // With the app closed, STOP on the control removes both the control and the snooze,
        // leaving only one scheduled alarm.
        run("alarm", "exec NativeUtils snoozeAlarm []", "close", "tap -1 STOP");

        assertTrue(run("notifications").isEmpty());
        assertEquals(1, scheduled().size());
    }

    @Test
    public void snoozeActionWhileClosedSnoozesTheRingingAlarm() throws Exception {
        save("");
        // Snooze from the closed-app notification clears it and schedules the snooze, which fires
        // next as 1000001.
        run("close", "alarm", "tap 1 Snooze");
        assertTrue(run("notifications").isEmpty());

        run("alarm");
        assertEquals("notification 1000001 \"Wake up\" \"Radio alarm\" (sound alarmsound) [Stop] [Snooze]", run("notifications").get(0));
    }

    /** setupAlarm, then hasLocalNotification: what the new setup callback got. */
    private Object launchReply() throws Exception {
        // Simulates the page starting again. A new setupAlarm keeps its callback and gets the
        // launch status, hasLocalNotification answers empty, and exactly these two results are
        // expected.
        int before = device.results.size();
        device.exec("NativeUtils", "setupAlarm", "[]");
        device.exec("NativeUtils", "hasLocalNotification", "[]");
        List<Device.Result> got = device.results.subList(before, device.results.size());
        assertEquals(2, got.size());
        assertTrue(got.get(0).keep);
        assertEquals("", got.get(1).value);
        return got.get(0).value;
    }

    @Test
    public void abortedAlarmIsTheOneSnoozed() throws Exception {
        save("");
        // An aborted alarm is still the one that snooze acts on.
        run("alarm", "exec NativeUtils abortActiveAlarm []", "exec NativeUtils snoozeAlarm []", "alarm");
        assertEquals("notification 1000001 " + WAKE, run("exec NativeUtils playAlarmSound []", "notifications").get(1));
    }

    @Test
    public void stopAfterAnAbortLeavesNothingToSnooze() throws Exception {
        save("");
        // After an abort then a stop, snooze still says SNOOZE but shows no control and schedules
        // nothing new, so only one alarm remains.
        run("alarm", "exec NativeUtils abortActiveAlarm []", "exec NativeUtils stopAlarm []", "exec NativeUtils snoozeAlarm []");

        assertEquals("SNOOZE", lastStatus());
        assertTrue(run("notifications").isEmpty());
        assertEquals(1, scheduled().size());
    }

    @Test
    public void repeatingAlarmKeepsItsHourAndAOneOffIsForgotten() throws Exception {
        // An hourly alarm whose first time passed 90 minutes ago comes next in 30 minutes
        long hourly = System.currentTimeMillis() / 1000 - 5400;
        save(",{\"id\":3,\"title\":\"Hourly\",\"at\":" + hourly + ",\"every\":\"hour\"}");
        // Worked example: hourly is now minus 5400 s. Stepping by 3600 s, now minus 1800 is
        // already past, so the next time is hourly plus 7200, which is now plus 1800, thirty
        // minutes on.
        assertEquals((hourly + 7200) * 1000, scheduled().get(0).triggerAtTime);

        run("alarm", "exec NativeUtils stopAlarm []", "alarm", "exec NativeUtils stopAlarm []", "alarm", "exec NativeUtils stopAlarm []");
        // Fired: hourly (+30 min), alarm 1 (+1 h, gone), hourly (+1 h 30), daily (+2 h, set a day on)
        Calendar nextDay = Calendar.getInstance();
        nextDay.setTimeInMillis(at2 * 1000);
        nextDay.add(Calendar.DATE, 1);
        // After this fourth fire, the hourly one is next at hourly plus 14400 s (now plus 2 h 30),
        // the daily one a day after at2, and the one-off is gone.
        run("alarm", "exec NativeUtils stopAlarm []");
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled()) {
            times.add(alarm.triggerAtTime);
        }
        // Sorted because the order of the scheduled list is not what is being checked.
        times.sort(null);
        assertEquals(Arrays.asList((hourly + 14400) * 1000, nextDay.getTimeInMillis()), times);
    }

    @Test
    public void launchFromTheAlarmAfterTheControlsViewIsLaunchSaved() throws Exception {
        closeWithAlarmOneAndTheControlShown();
        // Viewing the control and then launching from alarm 1 makes the launch status
        // LAUNCH_SAVED.
        run("tap -1", "tap 1");
        assertEquals("LAUNCH_SAVED", launchReply());
    }

    @Test
    public void launchFromTheAlarmAfterTheControlsChangeAndAPushIsLaunchSet() throws Exception {
        closeWithAlarmOneAndTheControlShown();
        // CHANGE on the control and a push before the launch give LAUNCH_SET. A launch with only a
        // push gives plain OK, as the next test shows.
        run("tap -1 CHANGE", "push {\"message\":\"hi\"}", "tap 1");
        assertEquals("LAUNCH_SET", launchReply());
    }

    @Test
    public void launchFromTheAlarmWithAPushIsOk() throws Exception {
        closeWithAlarmOneAndTheControlShown();
        run("tap 1", "push {\"message\":\"hi\"}");
        assertEquals("OK", launchReply());
    }

    /** Alarm 1 fires and shows, alarm 2 fires and is snoozed, the app is closed (the page had registered for push). */
    private void closeWithAlarmOneAndTheControlShown() throws Exception {
        device.app.getSharedPreferences("GCMFile", 0).edit().putBoolean("showMessages", true).commit();
        save("");
        run("alarm", "exec NativeUtils playAlarmSound []", "exec NativeUtils stopAlarmSound []", "alarm", "exec NativeUtils snoozeAlarm []", "close");
        List<String> shown = run("notifications");
        // Both the ringing alarm 1 and the snooze control are still shown after closing.
        assertEquals(2, shown.size());
    }
}
