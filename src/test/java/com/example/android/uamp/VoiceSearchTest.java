/*
 * Checks that a voice search starts a station's stream in MusicService and that the now-playing
 * poll fills the session's title and artist. Each test gets a fresh Device whose local server
 * answers the main and jazz now-playing paths, with both stream URLs registered as live streams;
 * after each test the session is stopped and the server freed. Some tests drive the app with
 * Device.line commands and read Device.session(). Others build SoCastSource, MusicProvider,
 * QueueManager and RenleLixNowPlayingManager directly and read their private fields to see what a
 * poll fetches or stores. Updates come from a background poll thread, so sessionAfter keeps
 * letting the device run until the expected text shows.
 */
package com.example.android.uamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.example.android.uamp.model.MusicProvider;
import com.example.android.uamp.model.SoCastSource;
import com.example.android.uamp.playback.QueueManager;
import com.raldedor.player.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** Job 29: voice search plays the station's stream in MusicService, whose session shows what the station has on air. */
@RunWith(RobolectricTestRunner.class)
public class VoiceSearchTest {
    /**
     * The session text expected once the jazz endpoint's first answer is shown: the served "A
     * &amp; B" is expected back with the entity decoded.
     */
    private static final String A_B = "PLAYING \"A & B\" \"C\"";
    private Device device;

    @Before
    public void startWithTheStationOnTheDataFilesPort() throws Exception {
        device = new Device().start();
        // The main stream's endpoint answers empty names, so only the jazz stream's poll brings a
        // song.
        device.line("serve /nowplaying/main application/json {\"song_name\":\"\",\"artist_name\":\"\"}");
        npAnswers("{\"song_name\":\"A &amp; B\",\"artist_name\":\"C\"}");
        // A duration of -1 makes Device.line's media case register the URL as a live stream with
        // no end, so playback never completes during the test.
        device.line("media http://127.0.0.1:8765/stream/main.mp3 -1");
        device.line("media http://127.0.0.1:8765/stream/jazz.mp3 -1");
    }

    @After
    public void stop() throws Exception {
        // The stop goes through the session's routed transport controls before stopServer frees
        // port 8765 for the next test's Device.
        device.line("session stop");
        device.stopServer();
    }

    @Test
    public void voiceSearchPlaysTheMatchingStreamAndTheSessionShowsWhatIsOnAir() throws Exception {
        device.line("voice Jazz");

        // Read at once: the stream is still buffering and shows its own name and the station name
        // until the first poll's answer arrives.
        assertEquals("BUFFERING \"Jazz\" \"RenleLix Radio\"", device.session());
        assertEquals(A_B, sessionAfter(A_B));
    }

    @Test
    public void anEmptySearchPlaysTheFirstStream() throws Exception {
        // line() trims the query to an empty string, so the first stream plays and the empty main
        // answer leaves the station name as title with an empty artist.
        device.line("voice ");

        assertEquals("PLAYING \"RenleLix Radio\" \"\"", sessionAfter("PLAYING \"RenleLix Radio\" \"\""));
    }

    @Test
    public void aChangedAnswerIsPickedUpOnTheNextPoll() throws Exception {
        device.line("voice Jazz");
        // Waiting for the first answer to show ensures the changed answer below can only reach the
        // session through a later poll.
        sessionAfter(A_B);

        npAnswers("{\"song_name\":\"D\",\"artist_name\":\"E\"}");

        assertEquals("PLAYING \"D\" \"E\"", sessionAfter("PLAYING \"D\" \"E\""));
    }

    @Test
    public void pausingFromTheCarStopsThePolling() throws Exception {
        device.line("voice Jazz");
        sessionAfter(A_B);

        // After the pause, two minutes of device time pass; the title must stay and the jazz path
        // must have had exactly one GET, the one made before the pause.
        device.line("session pause");
        npAnswers("{\"song_name\":\"D\",\"artist_name\":\"E\"}");
        device.waitFor(120000);

        assertEquals("PAUSED \"A & B\" \"C\"", device.session());
        assertEquals(1, gets("/nowplaying/jazz"));
    }

    @Test
    public void jsonpAndDataArrayAnswersAreReadAndAnEmptySongShowsTheStation() throws Exception {
        // Each row pairs a body with the session it must produce: a JSONP wrapper, an answer
        // nested in a data array, and an empty song name, where the station name takes the title.
        String[][] answers = {
                {"cb({\"song_name\":\"D (live)\",\"artist_name\":\"E\"});", "PLAYING \"D (live)\" \"E\""},
                {"{\"data\":[{\"song_name\":\"F\",\"artist_name\":\"G\"}]}", "PLAYING \"F\" \"G\""},
                {"{\"song_name\":\"\",\"artist_name\":\"H\"}", "PLAYING \"RenleLix Radio\" \"H\""}};
        for (String[] answer : answers) {
            npAnswers(answer[0]);
            device.line("voice Jazz");

            // The served body is the assertion message, so a failure names the answer shape that
            // broke.
            assertEquals(answer[0], answer[1], sessionAfter(answer[1]));
        }
    }

    @Test
    public void artworkIsTheLargeItunesImageElseTheImageOrPicture() throws Exception {
        String art = "http://127.0.0.1:8765";
        // Each row names the one image path that must be fetched. Row one has an itunes_url, and
        // its 100x100bb image is expected as 400x400bb. Row two has no itunes_url, so its image is
        // expected with the 126s segment as 500. Row three has only a picture.
        String[][] answers = {
                {"{\"song_name\":\"S1\",\"itunes_url\":\"x\",\"itunes_img\":\"" + art + "/a/100x100bb.jpg\",\"image\":\"" + art + "/no.jpg\"}", "/a/400x400bb.jpg"},
                {"{\"song_name\":\"S2\",\"itunes_img\":\"" + art + "/no.jpg\",\"image\":\"" + art + "/126s/i.jpg\",\"picture\":\"" + art + "/no.jpg\"}", "/500/i.jpg"},
                {"{\"song_name\":\"S3\",\"picture\":\"" + art + "/p.jpg\"}", "/p.jpg"}};
        for (int i = 0; i < answers.length; i++) {
            npAnswers(answers[i][0]);
            device.line("voice Jazz");
            sessionAfter("PLAYING \"S" + (i + 1) + "\" \"\"");

            assertEquals(answers[i][1], 1, gets(answers[i][1]));
        }
        // No answer's losing candidate may be requested, not even once.
        assertEquals(0, gets("/no.jpg"));
    }

    @Test
    public void musicPollsTheStreamsOwnOrTheOnAirEndpointAndNewsTheProgramOne() throws Exception {
        // A music account with the stream's own URL polls that URL, and without one falls to
        // onAirNow. A news account polls currentProgram even when the stream has its own URL. A
        // podcast account starts no poll.
        assertEquals("http://127.0.0.1:8765/nowplaying/jazz", endpoint("music", true));
        assertEquals("https://api.nowplaying.example/music/onAirNow?accountID=1001&appv=1.0.0", endpoint("music", false));
        assertEquals("https://api.nowplaying.example/music/currentProgram?accountID=1001&appv=1.0.0", endpoint("news", true));
        assertNull(endpoint("podcast", true));
    }

    @Test
    public void anUpdateForAStreamNoLongerPlayingIsStoredButNotShown() throws Exception {
        SoCastSource source = new SoCastSource(device.app);
        MusicProvider provider = new MusicProvider(source);
        QueueManager queue = new QueueManager(provider);
        queue.setQueueFromSearch("Jazz");
        List<MediaMetadataCompat> shown = new ArrayList<>();
        // The subclass records every metadata the manager sets instead of showing it, so the size
        // at the end counts shown updates.
        MediaSessionCompat session = new MediaSessionCompat(device.app, "test") {
            @Override
            public void setMetadata(MediaMetadataCompat metadata) {
                shown.add(metadata);
            }
        };
        RenleLixNowPlayingManager manager = new RenleLixNowPlayingManager(source, provider, queue, session);
        device.settle();
        manager.onPlaybackStart();
        // Once the poll's update is queued on the main thread, the listener picks the first stream before the
        // update's artwork (and so its metadata) arrives.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Waits up to ten seconds of real time until the poll thread has queued work on the main
        // looper; isIdle turns false once that work is queued.
        for (long end = System.nanoTime() + 10_000_000_000L; main.isIdle() && System.nanoTime() < end; ) {
            Thread.yield();
        }
        // Posted behind the queued update, so the queue moves to the first stream before that
        // update's metadata can be set.
        new Handler(Looper.getMainLooper()).post(() -> queue.setQueueFromSearch(""));
        device.waitFor(1000);
        manager.onPlaybackStop();

        // The jazz entry still gets the new title, but nothing is shown because jazz is no longer
        // the playing stream.
        assertEquals("A & B", provider.getMusic("jazz").getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(0, shown.size());
    }

    @Test
    public void aPollReplacedDuringItsFetchPostsNoStaleUpdate() throws Exception {
        // A backlog of two lets both polls' connections wait unanswered until the test chooses the
        // order of the replies.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/np";
            // Every stream's now-playing URL is pointed at this socket.
            SoCastSource source = new SoCastSource(device.app) {
                @Override
                public List<MediaMetadataCompat> getStreams() {
                    List<MediaMetadataCompat> streams = new ArrayList<>();
                    for (MediaMetadataCompat stream : super.getStreams()) {
                        streams.add(new MediaMetadataCompat.Builder(stream).putString(SoCastSource.CUSTOM_METADATA_NP_URL, url).build());
                    }
                    return streams;
                }
            };
            MusicProvider provider = new MusicProvider(source);
            QueueManager queue = new QueueManager(provider);
            queue.setQueueFromSearch("Jazz");
            RenleLixNowPlayingManager manager = new RenleLixNowPlayingManager(source, provider, queue, new MediaSessionCompat(device.app, "test"));
            device.settle();
            manager.onPlaybackStart();
            // The first poll's request is accepted and held; the second onPlaybackStart replaces
            // that poll while its fetch is still open.
            Socket replaced = server.accept();
            manager.onPlaybackStart();
            answer(server.accept(), "New");
            for (int i = 0; i < 50 && !"New".equals(title(provider)); i++) {
                device.waitFor(200);
            }
            // The replaced poll's late answer must leave the title at New.
            answer(replaced, "Old");
            device.waitFor(1000);
            manager.onPlaybackStop();

            assertEquals("New", title(provider));
        }
    }

    private static String title(MusicProvider provider) {
        return provider.getMusic("jazz").getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    /** Answers a held now-playing request with that song. */
    private static void answer(Socket socket, String song) throws Exception {
        try (Socket held = socket) {
            BufferedReader request = new BufferedReader(new InputStreamReader(held.getInputStream()));
            // Reads request lines up to the blank line that ends the headers; the HTTP/1.0 reply
            // has no length, so closing the socket ends its body.
            while (!request.readLine().isEmpty()) { }
            held.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n{\"song_name\":\"" + song + "\"}").getBytes());
        }
    }

    /** The URL that a new poll would ask, read before its thread may fetch; null when nothing is polled. */
    private String endpoint(String type, boolean streamsOwnUrl) throws Exception {
        // Each call builds its own source, whose account type and stream URLs decide which
        // endpoint the manager picks.
        SoCastSource source = new SoCastSource(device.app) {
            @Override
            public String getAccountType() {
                return type;
            }

            @Override
            public List<MediaMetadataCompat> getStreams() {
                List<MediaMetadataCompat> streams = new ArrayList<>();
                for (MediaMetadataCompat stream : super.getStreams()) {
                    streams.add(streamsOwnUrl ? stream
                            : new MediaMetadataCompat.Builder(stream).putString(SoCastSource.CUSTOM_METADATA_NP_URL, null).build());
                }
                return streams;
            }
        };
        MusicProvider provider = new MusicProvider(source);
        QueueManager queue = new QueueManager(provider);
        queue.setQueueFromSearch("Jazz");
        RenleLixNowPlayingManager manager = new RenleLixNowPlayingManager(source, provider, queue, new MediaSessionCompat(device.app, "test"));
        // The poll thread takes this lock before its first fetch, and ends at once when its task is no longer current.
        synchronized (field(manager, "mSyncLock")) {
            manager.onPlaybackStart();
            // Read while the lock is held, so the task is captured before it can fetch; a null
            // task means onPlaybackStart started no poll.
            Object task = field(manager, "mLoopTask");
            manager.onPlaybackStop();
            return task == null ? null : (String) field(task, "mNpUrl");
        }
    }

    private static Object field(Object from, String name) throws Exception {
        // Looks only in the object's own class, so the names must be declared there and not in a
        // superclass.
        Field field = from.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(from);
    }

    private void npAnswers(String body) throws Exception {
        // Replaces the reply the server gives for the jazz path; the next poll gets the new body.
        device.line("serve /nowplaying/jazz application/json " + body);
    }

    /** Lets the device run until the session shows that, or two minutes (at least 12 s of the poll thread's time). */
    private String sessionAfter(String expected) throws Exception {
        // 600 rounds of 200 ms make the two minutes; the last session read is returned so a failed
        // assertion shows what was on screen.
        for (int i = 0; i < 600 && !device.session().equals(expected); i++) {
            device.waitFor(200);
        }
        return device.session();
    }

    private long gets(String path) {
        // Locked on the device because print adds to printed under the same lock from the server's
        // thread; only exact lines for the path without a query count.
        synchronized (device) {
            return device.printed.stream().filter(("server got GET " + path)::equals).count();
        }
    }
}
