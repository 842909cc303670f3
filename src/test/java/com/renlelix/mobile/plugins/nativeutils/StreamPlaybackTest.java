/*
 * Plays streams through the page's media calls and reads the page's events back from the device's
 * results, filtered by player id and event kind. The setup registers three URLs with the device's
 * "media" lines: a 240000 ms file, a live stream with length -1, and one that errors. Each test's
 * outcome follows from which of these it plays. Starts read their URL on a thread of their own, so
 * tests wait with awaitLast or awaitError before asserting. notification() asks the device to
 * print its player notification, and events() rescans all results on every call.
 */
package com.renlelix.mobile.plugins.nativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.content.LocalBroadcastManager;

import com.example.android.musicplayer.RemoteControlClientCompat;
import com.raldedor.player.Device;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Jobs 12 to 14: stream playback, now playing and remote controls, from the page's calls through
 * AudioPlayerService and AudioPlayer to the device's media player, and back as page events.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamPlaybackTest {
    /**
     * These URLs are matched by the "media" lines in start, which give each one a length or an
     * error.
     */
    private static final String FILE = "http://127.0.0.1:9/song.mp3";
    private static final String LIVE = "http://127.0.0.1:9/live";
    private static final String GONE = "http://127.0.0.1:9/gone";
    private Device device;

    @Before
    public void start() throws Exception {
        device = new Device().start();
        device.line("media " + FILE + " 240000");
        device.line("media " + LIVE + " -1");
        device.line("media " + GONE + " error");
    }

    @After
    public void stop() {
        device.stopServer();
    }

    // ---------------------------------------------------------------- job 12: playback

    @Test
    public void fileReportsProgressEveryThirdOfASecondAndPauseStopsIt() throws Exception {
        play("song", FILE, "", false);
        awaitLast("song", 1003);
        device.waitFor(1100);
        List<String> progress = events("song", "audioProgress");
        // A file start reports 1002 then 1003 before any pause.
        assertEquals(Arrays.asList(1002, 1003), states("song"));
        assertTrue(progress.toString(), progress.size() >= 3);
        for (int i = 1; i < progress.size(); i++) {
            // Consecutive positions differ by exactly 333 ms, the third-of-a-second tick, and each
            // event ends with the 240000 ms duration.
            assertEquals(position(progress.get(i - 1)) + 333, position(progress.get(i)));
            assertTrue(progress.get(i).endsWith(",240000"));
        }

        call("pauseMedia", "song");
        // Pausing a file ends its states with 1005.
        assertEquals(1005, last(states("song")));
    }

    @Test
    public void liveStreamPlaysOnWithoutProgressUntilStopped() throws Exception {
        play("live", LIVE, "", true);
        awaitLast("live", 1003);
        device.waitFor(6000);
        assertEquals(Arrays.asList(1002, 1003), states("live"));
        // A live stream reports no progress and no error during six seconds of play.
        assertEquals(Arrays.asList(), events("live", "audioProgress"));
        assertEquals(Arrays.asList(), events("live", "audioError"));

        call("stopMedia", "live");
        assertEquals(Arrays.asList(1002, 1003, 1005), states("live"));
    }

    @Test
    public void seekAQuarterOfAFileThenPlayStartsNearSixtySeconds() throws Exception {
        call("initMediaWithURL", "song", FILE, "", false);
        // Seeking to 0.25 of 240000 ms is 60000 ms. The first progress after playing lies between
        // 60000 and 61000.
        call("seekMedia", "song", 0.25);
        call("playMedia", "song");
        awaitLast("song", 1003);
        device.waitFor(400);
        long position = position(events("song", "audioProgress").get(0));
        assertTrue("position " + position, position > 60000 && position < 61000);
    }

    @Test
    public void fileThatPlaysToItsEndReportsStoppedAndIsNotReconnected() throws Exception {
        device.line("media http://127.0.0.1:9/short.mp3 1000");
        play("short", "http://127.0.0.1:9/short.mp3", "", false);
        awaitLast("short", 1003);
        device.waitFor(3000);
        // The 1000 ms file ends within three seconds with 1005 and no error, and no new 1002
        // follows, so it is not started again.
        assertEquals(Arrays.asList(1002, 1003, 1005), states("short"));
        assertEquals(Arrays.asList(), events("short", "audioError"));
    }

    @Test
    public void urlThatCannotBeOpenedReportsErrorOnceAndRetriesEveryFiveSeconds() throws Exception {
        play("gone", GONE, "", false);
        awaitError("gone");
        // tries is the count of states so far. Five and a half seconds later there must be more,
        // never 1003, and still a single error 1000.
        int tries = states("gone").size();
        device.waitFor(5500);
        assertTrue(states("gone").size() > tries);
        assertFalse(states("gone").contains(1003));
        assertEquals(Arrays.asList("1000"), events("gone", "audioError"));

        call("stopMedia", "gone");
        // Stopping ends the retries and leaves 1005 as the last state.
        assertEquals(1005, last(states("gone")));
    }

    @Test
    public void plsAndM3uPlaylistsPlayTheStreamTheyName() throws Exception {
        // The PLS entry has spaces around its key, the equals sign and its value. The M3U has a
        // blank line and an EXTINF line. Both must still lead to the live URL registered in start.
        device.serve("/station.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=1\n File1 = http://127.0.0.1:9/live \nTitle1=Live\n");
        device.serve("/station.m3u", "audio/x-mpegurl", "#EXTM3U\n\n#EXTINF:-1,Live\nhttp://127.0.0.1:9/live\n");
        for (String playlist : new String[] {"station.pls", "station.m3u"}) {
            play(playlist, "http://127.0.0.1:" + device.port() + "/" + playlist, "playlist", false);
            awaitLast(playlist, 1003);
            assertEquals(Arrays.asList(), events(playlist, "audioError"));
            // Destroying each player before the next keeps the two runs apart.
            call("destroyMedia", playlist);
        }
    }

    @Test
    public void playlistThatNamesNoStreamPlaysItsOwnUrl() throws Exception {
        device.serve("/empty.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=0\n");
        String url = "http://127.0.0.1:" + device.port() + "/empty.pls";
        // The playlist URL is itself registered as live, since with no entry in it, it is the URL
        // that gets played.
        device.line("media " + url + " -1");
        play("empty", url, "playlist", false);
        awaitLast("empty", 1003);
    }

    @Test
    public void playlistWithAnUppercaseExtensionPlaysTheStreamItNames() throws Exception {
        device.serve("/STATION.M3U", "audio/x-mpegurl", "#EXTM3U\nhttp://127.0.0.1:9/live\n");
        play("upper", "http://127.0.0.1:" + device.port() + "/STATION.M3U", "playlist", false);
        awaitLast("upper", 1003);
        assertEquals(Arrays.asList(), events("upper", "audioError"));
    }

    @Test
    public void renlelixExtIsTakenOutOfTheUrlThatPlays() throws Exception {
        // The URL is registered without renlelix_ext. The one played carries renlelix_ext=MP3
        // mid-query and only matches once that parameter and its ampersand are taken out.
        device.line("media http://127.0.0.1:9/station.php?id=3&b=2 -1");
        play("ext", "http://127.0.0.1:9/station.php?id=3&renlelix_ext=MP3&b=2", "", false);
        awaitLast("ext", 1003);
        assertEquals(Arrays.asList(), events("ext", "audioError"));
    }

    @Test
    public void destroyedPlayerStillReportsItsStopToThePage() throws Exception {
        play("live", LIVE, "", true);
        call("destroyMedia", "live");
        // The 1005 still reaches the page after destroyMedia.
        awaitLast("live", 1005);
    }

    // ---------------------------------------------------------------- job 13: now playing

    @Test
    public void notificationShowsNowPlayingWithPauseWhilePlayingAndPlayWhenPaused() throws Exception {
        device.serve("/art.png", "image/png", "artwork");
        call("initMediaWithURL", "live", LIVE, "", true);
        call("updateMediaNowPlaying", "live", "", "Morning Show", "Ann Host", "http://127.0.0.1:" + device.port() + "/art.png");
        call("playMedia", "live");
        // The artwork loads on its own, so this polls up to 100 times 100 ms until [artwork]
        // appears.
        for (int i = 0; i < 100 && !notification().contains("[artwork]"); i++) {
            device.waitFor(100);
        }
        assertTrue(notification(), notification().endsWith("\"Morning Show\" \"Ann Host\" [artwork] [pause]"));

        // 127 is KeyEvent.KEYCODE_MEDIA_PAUSE. After it, the notification keeps the text and art
        // but offers [play].
        device.line("key 127");
        assertTrue(notification(), notification().endsWith("\"Morning Show\" \"Ann Host\" [artwork] [play]"));
    }

    /** The first track's artwork comes half a second late, after the second track (with none) is shown. */
    @Test
    public void artworkOfTheTrackBeforeThatArrivesLateIsNotShown() throws Exception {
        // Binds port 0 for a free port, and every response is delayed by 500 ms.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(200, 7);
            exchange.getResponseBody().write("artwork".getBytes());
            exchange.close();
        });
        slow.start();
        play("live", LIVE, "", true);
        awaitLast("live", 1003);
        call("updateMediaNowPlaying", "live", "", "First", "Ann", "http://127.0.0.1:" + slow.getAddress().getPort() + "/a.png");
        call("updateMediaNowPlaying", "live", "", "Second", "Ann", "");
        // The real sleep lets the late artwork arrive after "Second" is shown, and the
        // notification must still end with no [artwork].
        Thread.sleep(1500);
        device.waitFor(500);
        slow.stop(0);
        assertTrue(notification(), notification().endsWith("\"Second\" \"Ann\" [pause]"));
    }

    @Test
    public void playAfterStopRegistersTheLockScreenControlsAgain() throws Exception {
        play("live", LIVE, "", true);
        awaitLast("live", 1003);
        call("stopMedia", "live");
        call("playMedia", "live");
        awaitLast("live", 1003);
        // Reads the device's services map by reflection to reach the running AudioPlayerService
        // and its remote control client.
        Map<Class<?>, ServiceController<?>> services = ReflectionHelpers.getField(device, "services");
        RemoteControlClientCompat client = ReflectionHelpers.getField(services.get(AudioPlayerService.class).get(), "remoteControlClientCompat");
        // A media session on the client after the second play shows the controls were registered
        // again after stop.
        assertNotNull(ReflectionHelpers.callInstanceMethod(client.getActualRemoteControlClient(), "getMediaSession"));
    }

    @Test
    public void streamWithoutTitleShowsTheAppNameAndPauseFromThePageRemovesIt() throws Exception {
        play("live", LIVE, "", true);
        awaitLast("live", 1003);
        // With no title set, the app name and an empty artist are shown.
        assertTrue(notification(), notification().endsWith("\"Raldedor Player\" \"\" [pause]"));

        call("pauseMedia", "live");
        // A pause sent from the page leaves no player notification.
        assertEquals("", notification());
    }

    @Test
    public void withoutResumeInBackgroundRetriesEndWhileTheAppIsAway() throws Exception {
        // With resume in background off, the failing URL's retries go on until "pause". Within six
        // seconds a 1005 follows, and no further state comes in the next six.
        call("setEnableMediaResumeInBackground", "0");
        play("gone", GONE, "", false);
        awaitError("gone");
        device.line("pause");
        device.waitFor(6000);
        assertEquals(1005, last(states("gone")));
        int reported = states("gone").size();
        device.waitFor(6000);
        assertEquals(reported, states("gone").size());
    }

    // ---------------------------------------------------------------- job 14: keys and buttons

    @Test
    public void mediaKeysButtonsAndTheNotificationToggleTheLivePlayer() throws Exception {
        play("live", LIVE, "", true);
        awaitLast("live", 1003);
        // Each order gives one audioRemote event. Each pause leaves a 1005 before the next play's
        // 1002 and 1003. Dismissing notification 410 adds a last remote event and a last 1005.
        device.line("key 85");
        device.line("key 126");
        awaitLast("live", 1003);
        device.line("broadcast android.intent.action.MEDIA_BUTTON {\"keycode\":127}");
        device.line("tap 410 notification_button_play");
        awaitLast("live", 1003);
        device.line("key 127");
        device.line("dismiss 410");
        assertEquals(Arrays.asList("2002", "2001", "2002", "2001", "2002", "2003"), events("live", "audioRemote"));
        assertEquals(Arrays.asList(1002, 1003, 1005, 1002, 1003, 1005, 1002, 1003, 1005, 1005), states("live"));
        assertEquals("", notification());
    }

    @Test
    public void sameKeyOrOrderWithin750MsIsIgnoredHeadsetHookCountingAsPlayPause() throws Exception {
        play("live", LIVE, "", true);
        awaitLast("live", 1003);
        // 79 is KEYCODE_HEADSETHOOK and 85 is KEYCODE_MEDIA_PLAY_PAUSE. The 85 right after the
        // hook counts as the same order and is dropped.
        device.line("key 79");
        assertEquals(Arrays.asList("2002"), events("live", "audioRemote"));
        device.line("key 85");
        assertEquals(Arrays.asList("2002"), events("live", "audioRemote"));

        // The broadcast 85 is dropped as a repeat, while the notification's play button is a
        // different order and goes through.
        device.line("broadcast android.intent.action.MEDIA_BUTTON {\"keycode\":85}");
        device.line("tap 410 notification_button_play");
        assertEquals(Arrays.asList("2002", "2001"), events("live", "audioRemote"));
    }

    @Test
    public void remoteOrdersReachNeitherAPlayerNotLiveNorAnyWhenRemoteControlsAreOff() throws Exception {
        play("song", FILE, "", false);
        awaitLast("song", 1003);
        // The song is not live, so key 85 sends it no remote event.
        device.line("key 85");
        play("live", LIVE, "", true);
        awaitLast("live", 1003);
        call("enableMediaRemoteControls", false);
        // With remote controls off, key 127 reaches neither player, and live keeps playing at
        // 1003.
        device.line("key 127");
        device.waitFor(500);
        assertEquals(Arrays.asList(), events("song", "audioRemote"));
        assertEquals(Arrays.asList(), events("live", "audioRemote"));
        assertEquals(1003, last(states("live")));
    }

    @Test
    public void appClosedAndOpenedAgainTakesOrdersInTheNewServiceOnly() throws Exception {
        device.line("close");
        device.app.startActivity(device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName()));
        device.settle();
        Map<String, List<?>> actions = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(device.app), "mActions");
        // After close and a fresh launch, exactly one receiver is registered for ACTION_ORDER, so
        // the old service's receiver is gone.
        assertEquals(1, actions.get(MediaConstants.ACTION_ORDER).size());
    }

    // ---------------------------------------------------------------- the page's part

    private void call(String action, Object... args) throws Exception {
        // The arguments become a JSON array, the form exec takes.
        device.exec("NativeUtils", action, new JSONArray(Arrays.asList(args)).toString());
    }

    private void play(String id, String url, String type, boolean live) throws Exception {
        call("initMediaWithURL", id, url, type, live);
        call("playMedia", id);
    }

    /** The arguments of the page's events of that kind for that id, in order. */
    private List<String> events(String id, String kind) throws Exception {
        List<String> found = new ArrayList<>();
        for (Device.Result result : device.results) {
            // Only string results that start with "{" are parsed as events, and all other results
            // are skipped.
            if (result.value instanceof String && ((String) result.value).startsWith("{")) {
                JSONObject event = new JSONObject((String) result.value);
                if (event.getString("id").equals(id) && event.getString("functionId").equals(kind)) {
                    found.add(event.getJSONArray("args").join(","));
                }
            }
        }
        return found;
    }

    private List<Integer> states(String id) throws Exception {
        List<Integer> states = new ArrayList<>();
        for (String state : events(id, "audioStateChange")) {
            states.add(Integer.parseInt(state));
        }
        return states;
    }

    private static int last(List<Integer> states) {
        return states.get(states.size() - 1);
    }

    private static long position(String progress) {
        // A progress string is percent,position,duration, so the middle field is the position in
        // ms.
        return Long.parseLong(progress.split(",")[1]);
    }

    /** Each start reads its URL (a playlist perhaps) on a thread of its own, which takes real time. */
    private void awaitLast(String id, int state) throws Exception {
        // Polls up to 300 times 100 ms until the last state matches. The assertion then prints
        // every state seen if it never did.
        for (int i = 0; i < 300 && (states(id).isEmpty() || last(states(id)) != state); i++) {
            device.waitFor(100);
        }
        assertEquals(states(id).toString(), state, last(states(id)));
    }

    private void awaitError(String id) throws Exception {
        // Polls up to 1000 times 10 ms for the first error, then requires that it be exactly one
        // error, 1000.
        for (int i = 0; i < 1000 && events(id, "audioError").isEmpty(); i++) {
            device.waitFor(10);
        }
        assertEquals(Arrays.asList("1000"), events(id, "audioError"));
    }

    /** The player notification as the device shows it, or "" when none is posted. */
    private String notification() throws Exception {
        int before = device.printed.size();
        device.line("notifications");
        // The "notifications" line prints a line only when a notification is posted, and the first
        // new line is that notification.
        return device.printed.size() > before ? device.printed.get(before) : "";
    }
}
