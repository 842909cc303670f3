/*
 * Records and plays a voice clip through the page's media calls. The clip's events are read back
 * by the callback id that initMediaForRecording returns. The last tests talk to
 * AudioRecorderService directly with Messenger requests and collect its replies. events() formats
 * what it reads and also removes it, so each assertion sees only events since the previous read.
 * tearDown stops the clip whenever init ran, so a test that must not stop it sets events back to
 * null.
 */
package com.renlelix.mobile.plugins.nativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.raldedor.player.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 15: a voice clip recorded and played back through Media, MXAudioRecorder and AudioRecorderService. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private Device device;
    /**
     * Callback id of the clip's events. It stays null when init never ran, and tearDown checks it.
     */
    private String events;

    @Before
    public void setUp() throws Exception {
        device = new Device().start();
        device.line("permit android.permission.WRITE_EXTERNAL_STORAGE yes");
    }

    @After
    public void tearDown() throws Exception {
        // No recorder thread is left reading the microphone after the test.
        if (events != null) {
            // No clip was initialized unless events holds a callback id, so nothing is stopped
            // otherwise.
            device.exec("NativeUtils", "stopMedia", "[\"clip\"]");
        }
    }

    private void init() throws Exception {
        // The first result's callbackId is the channel that every later event for "clip" comes
        // back on.
        events = device.exec("NativeUtils", "initMediaForRecording", "[\"clip\"]").get(0).callbackId;
        assertEquals(List.of("success "), events());
    }

    /** The clip's events so far, as "state 1006" or "progress 33,1000,3000", and forgets them. */
    private List<String> events() throws Exception {
        List<String> seen = new ArrayList<>();
        for (Device.Result result : device.resultsFor(events)) {
            org.json.JSONObject event = new org.json.JSONObject((String) result.value);
            // Events without args get an empty string after the space, as in "success ".
            String args = event.optJSONArray("args") == null ? "" : event.getJSONArray("args").join(",");
            seen.add(event.getString("functionId").replace("audioStateChange", "state").replace("audioProgress", "progress") + " " + args);
        }
        // Removing the events just read makes the next call return only newer ones.
        device.results.removeAll(device.resultsFor(events));
        return seen;
    }

    /**
     * Records for ms, stops, and drops the resulting events so the test's later assertions start
     * clean.
     */
    private void record(long ms) throws Exception {
        device.exec("NativeUtils", "recordMedia", "[\"clip\"]");
        device.waitFor(ms);
        device.exec("NativeUtils", "stopMedia", "[\"clip\"]");
        events();
    }

    /** AudioRecorderService's replies so far, as "8 0,0" (what, arg1, arg2), to requests sent to it as MXAudioRecorder sends them. */
    private final List<String> replies = new ArrayList<>();
    private Messenger service;

    private void send(int... requests) throws Exception {
        // Binds once per test and keeps the Messenger. settle lets the connection callback set
        // service before the first send.
        if (service == null) {
            device.app.bindService(new Intent(device.app, AudioRecorderService.class), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    service = new Messenger(binder);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
            device.settle();
        }
        for (int request : requests) {
            Message message = Message.obtain(null, request);
            // Each request gets its own reply Messenger on the main looper. Every reply, whatever
            // request it answers, is added to replies as what, then arg1,arg2.
            message.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message reply) {
                    replies.add(reply.what + " " + reply.arg1 + "," + reply.arg2);
                }
            });
            service.send(message);
        }
        // Settling after the sends lets the service handle them and post its replies into the
        // list.
        device.settle();
    }

    private List<Object> answers(String action) throws Exception {
        List<Object> values = new ArrayList<>();
        // Collects every result of one exec, which holds more than one value when an earlier
        // request's answer comes in during it.
        for (Device.Result result : device.exec("NativeUtils", action, "[]")) {
            values.add(result.value);
        }
        return values;
    }

    @Test
    public void microphonePermissionIsAskedAndAnsweredThroughTheActivity() throws Exception {
        // Without permission the immediate answer is -1. The real answer arrives when the permit
        // line settles the request: 0 for no, 1 for yes.
        assertEquals(List.of(-1), answers("hasMicrophonePermission"));
        device.line("permit android.permission.RECORD_AUDIO no");
        assertEquals(0, device.results.get(device.results.size() - 1).value);

        assertEquals(List.of(-1), answers("hasMicrophonePermission"));
        device.line("permit android.permission.RECORD_AUDIO yes");
        assertEquals(1, device.results.get(device.results.size() - 1).value);

        // Once granted, the answer comes at once.
        assertEquals(List.of(-1, 1), answers("hasMicrophonePermission"));
    }

    @Test
    public void recordingTicksEachSecondAndStopsWithItsDurationInAnMp3File() throws Exception {
        init();
        device.exec("NativeUtils", "recordMedia", "[\"clip\"]");
        device.waitFor(3000);
        // Within 3 seconds: state 1006, then one progress a second. The second argument counts
        // elapsed ms and the third stays 60000, the one-minute cap tested below.
        assertEquals(List.of("state 1006", "progress 1,1000,60000", "progress 3,2000,60000", "progress 5,3000,60000"), events());

        device.exec("NativeUtils", "stopMedia", "[\"clip\"]");
        // Stopping gives 1005 and a last progress whose third argument is the recorded length,
        // 3000 ms.
        assertEquals(List.of("state 1005", "progress 0,0,3000"), events());

        File file = new File(device.app.getFilesDir(), "RecordedFile.mp3");
        // getMediaURL answers with a file URI for RecordedFile.mp3 in the app's files directory.
        assertEquals("file://" + file.getAbsolutePath(), device.exec("NativeUtils", "getMediaURL", "[\"clip\"]").get(0).value);
        byte[] mp3 = Files.readAllBytes(file.toPath());
        // It starts with an MPEG audio frame's sync word.
        assertTrue(mp3.length > 4 && (mp3[0] & 0xff) == 0xff && (mp3[1] & 0xe0) == 0xe0);
    }

    @Test
    public void playbackPausesResumesAndEndsAfterTheRecordedTimeLeavingPausesOut() throws Exception {
        init();
        record(3000);

        device.exec("NativeUtils", "playMedia", "[\"clip\"]");
        device.waitFor(1500);
        // 1.5 s into a 3 s clip: state 1003 and one tick at 1000 ms, 1000 / 3000 = 33 percent.
        assertEquals(List.of("state 1003", "progress 33,1000,3000"), events());
        device.exec("NativeUtils", "pauseMedia", "[\"clip\"]");
        device.waitFor(10000);
        // Ten seconds paused bring only 1004 and no progress.
        assertEquals(List.of("state 1004"), events());

        device.exec("NativeUtils", "playMedia", "[\"clip\"]");
        device.waitFor(1400);
        // After resuming, the next tick reports 2000 ms (66 percent), counting on from before the
        // pause and leaving the paused time out.
        assertEquals(List.of("state 1003", "progress 66,2000,3000"), events());
        device.waitFor(200);
        // At 3000 ms the progress reaches 100 and state 1005 ends playback.
        assertEquals(List.of("progress 100,3000,3000", "state 1005"), events());
    }

    @Test
    public void aRecordingLeftRunningStopsAfterOneMinute() throws Exception {
        init();
        device.exec("NativeUtils", "recordMedia", "[\"clip\"]");
        // The main looper's clock is moved 59 s on without real waiting, and no stop has come yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        device.settle();
        assertFalse(events().contains("state 1005"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        device.settle();
        List<String> last = events();
        // After 61 s the last two events are the automatic stop, with 60000 ms as the length.
        assertEquals(List.of("state 1005", "progress 0,0,60000"), last.subList(last.size() - 2, last.size()));
    }

    @Test
    public void recordingAndPlaybackRefuseEachOther() throws Exception {
        init();
        device.exec("NativeUtils", "recordMedia", "[\"clip\"]");
        device.waitFor(2000);
        events();
        device.exec("NativeUtils", "playMedia", "[\"clip\"]");
        // playMedia during the recording is refused, so this stop ends the recording and reports
        // its 2000 ms.
        device.exec("NativeUtils", "stopMedia", "[\"clip\"]");
        // The recording went on and stopped as a recording.
        assertEquals(List.of("state 1005", "progress 0,0,2000"), events());

        device.exec("NativeUtils", "playMedia", "[\"clip\"]");
        // recordMedia during playback of the 2000 ms clip is refused, and playback reaches 1000
        // ms, which is 50 percent.
        device.exec("NativeUtils", "recordMedia", "[\"clip\"]");
        device.waitFor(1000);
        assertEquals(List.of("state 1003", "progress 50,1000,2000"), events());
    }

    @Test
    public void aRecordingMadeWhilePlaybackIsPausedIsTheOnePlayedNext() throws Exception {
        init();
        record(3000);
        device.exec("NativeUtils", "playMedia", "[\"clip\"]");
        device.exec("NativeUtils", "pauseMedia", "[\"clip\"]");
        // The new 2000 ms recording replaces the paused 3000 ms clip, so the next play reports 50
        // percent at 1000 ms.
        record(2000);

        device.exec("NativeUtils", "playMedia", "[\"clip\"]");
        device.waitFor(1000);
        assertEquals(List.of("state 1003", "progress 50,1000,2000"), events());
    }

    @Test
    public void playAfterAPausedPlaybackWasStoppedStartsAfresh() throws Exception {
        send(1, 3);
        device.waitFor(2000);
        send(5, 7);
        device.waitFor(500);
        // A pause and a stop that the page calls at once both go out before the pause is answered.
        send(9, 11);
        // Replies so far are cleared so the assertion holds only what the last request brought.
        replies.clear();
        send(7);
        device.waitFor(1000);
        // The last request brings exactly these two replies, in this order.
        assertEquals(List.of("8 0,0", "14 1,2"), replies);
    }

    @Test
    public void playWhileRecordingStopsTheRecordingAndPlaysItForItsLength() throws Exception {
        // As when a second recorder item on the page plays while the first records.
        send(1, 3);
        device.waitFor(2000);
        // Clearing here keeps only the replies to the request sent while recording.
        replies.clear();
        send(7);
        device.waitFor(2000);
        // The one request brings four replies in this order.
        assertEquals(List.of("6 2,2", "8 0,0", "14 1,2", "12 2,2"), replies);
    }

    @Test
    public void playingWithNothingRecordedReportsTheFileError() throws Exception {
        init();
        device.exec("NativeUtils", "playMedia", "[\"clip\"]");
        // With no file recorded, playMedia reports audioError 1005.
        assertTrue(events().contains("audioError 1005"));
        // Set to null so tearDown does not send stopMedia for a clip that never started.
        events = null;
    }
}
