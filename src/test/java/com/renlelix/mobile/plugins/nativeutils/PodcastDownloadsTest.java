/*
 * Drives the podcast download path end to end against a file served by the device's local server.
 * The @Before queues one item through processPodcastDownloads and keeps its download_id in id, so
 * every test works on that one download. Tests then send the same item back by id to read its
 * state as progress, inspect the Robolectric DownloadManager shadow for the queued request, and
 * check the completion notification and what tapping it does. process waits for its own result
 * before returning, so calls chained in a test happen in order.
 */
package com.renlelix.mobile.plugins.nativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import com.raldedor.player.Device;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs 11, 21 and 25: processPodcastDownloads, DownloadReceiver and the download notification's launch. */
@RunWith(RobolectricTestRunner.class)
public class PodcastDownloadsTest {
    private Device device;
    private String id;

    @Before
    public void startOne() throws Exception {
        device = new Device().start();
        // The served path gives the download a real URL, and the bytes "episode-bytes" are checked
        // after completion.
        device.serve("/episode.mp3", "audio/mpeg", "episode-bytes");
        JSONObject item = process("{\"url\":\"http://127.0.0.1:" + device.port() + "/episode.mp3\","
                + "\"filename\":\"episode.mp3\",\"description\":\"Episode 1\"}");
        // A new item comes back with a download_id and progress 0 before anything has been
        // fetched.
        id = item.getString("download_id");
        assertEquals(0, item.getDouble("progress"), 0);
    }

    @After
    public void stop() {
        device.stopServer();
    }

    /** processPodcastDownloads with one item; the item as it comes back. */
    private JSONObject process(String item) throws Exception {
        // The count before the call lets the loop stop only when this call's own result is
        // appended. After 2000 polls of waitFor(20) it gives up, and get(before) then throws if no
        // result came.
        int before = device.results.size();
        device.exec("NativeUtils", "processPodcastDownloads", "[[" + item + "]]");
        for (int i = 0; i < 2000 && device.results.size() == before; i++) {
            device.waitFor(20);
        }
        // One item is sent, so only the first element of the returned array is read.
        return ((JSONArray) device.results.get(before).value).getJSONObject(0);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) device.app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Matches the posted notification's id against the download id, which the tests expect to
     * serve as the notification id. The test fails if no such notification is posted.
     */
    private Notification shown(long downloadId) {
        for (StatusBarNotification posted : ((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            if (posted.getId() == downloadId) {
                return posted.getNotification();
            }
        }
        throw new AssertionError("no notification " + downloadId);
    }

    @Test
    public void newItemIsDownloadedIntoPodcastsAndComesBackComplete() throws Exception {
        // The request is found by parsing download_id as a long, which shows the id handed to the
        // page is the DownloadManager id.
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(Long.parseLong(id)));
        assertEquals("Episode 1", request.getTitle().toString());
        assertTrue(request.getDestination().getPath().endsWith("/Podcasts/episode.mp3"));
        // Until the "download" line lets the download finish, the item comes back without a
        // download_url.
        assertFalse(process("{\"download_id\":\"" + id + "\",\"progress\":0}").has("download_url"));

        device.line("download");
        JSONObject item = process("{\"download_id\":\"" + id + "\",\"progress\":0}");

        assertEquals(1, item.getDouble("progress"), 0);
        // download_url is a file URI, and its path is read back to compare the stored bytes with
        // what the server sent.
        File file = new File(Uri.parse(item.getString("download_url")).getPath());
        assertEquals("episode-bytes", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void removeDropsTheDownloadAndItsId() throws Exception {
        // remove:true makes the item come back without download_id and cancels the request in the
        // DownloadManager.
        JSONObject item = process("{\"download_id\":\"" + id + "\",\"remove\":true}");

        assertFalse(item.has("download_id"));
        assertEquals(0, downloads().getRequestCount());
        // Once removed, the old id maps to no download, so progress becomes -1 whatever value was
        // sent in.
        assertEquals(-1, process("{\"download_id\":\"" + id + "\",\"progress\":0.5}").getDouble("progress"), 0);
    }

    @Test
    public void runningAndFailedDownloadsMapToProgress() throws Exception {
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(Long.parseLong(id)));
        request.setStatus(DownloadManager.STATUS_RUNNING);
        // While running with no sizes known, the item's own progress of 0.5 is kept. With 50 of
        // 200 bytes it becomes 50 / 200 = 0.25.
        assertEquals(0.5, process("{\"download_id\":\"" + id + "\",\"progress\":0.5}").getDouble("progress"), 0);
        request.setTotalSize(200);
        request.setBytesSoFar(50);
        assertEquals(0.25, process("{\"download_id\":\"" + id + "\",\"progress\":0}").getDouble("progress"), 0.001);

        request.setStatus(DownloadManager.STATUS_FAILED);
        JSONObject failed = process("{\"download_id\":\"" + id + "\",\"progress\":0.25}");

        // A failed download reports -1 and gives no file URL.
        assertEquals(-1, failed.getDouble("progress"), 0);
        assertFalse(failed.has("download_url"));
    }

    @Test
    public void completedDownloadPostsANotificationWhoseTapAnswersDownload() throws Exception {
        // "pause" comes first so that the download completes while the app is away, and the tap
        // can then be seen to bring it to the front.
        device.line("pause");
        device.line("download");

        Notification notification = shown(Long.parseLong(id));
        assertEquals("Download Complete - Episode 1", notification.tickerText.toString());
        assertEquals("Download Complete", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Episode 1", notification.extras.getString(Notification.EXTRA_TEXT));

        // The tap targets the notification posted under the download's id.
        device.line("tap " + id);

        assertTrue(device.printed.contains("app in front"));
        // hasLocalNotification answers "download" once and "" on the next call, so the first read
        // consumes the flag.
        assertEquals("download", device.exec("NativeUtils", "hasLocalNotification", "[]").get(0).value);
        assertEquals("", device.exec("NativeUtils", "hasLocalNotification", "[]").get(0).value);
    }

    @Test
    public void completeBroadcastForAnUnknownIdPostsThePrefixOnly() throws Exception {
        // No download 99 was ever queued, so there is no description: the ticker is only the
        // prefix and the text is empty.
        device.line("broadcast android.intent.action.DOWNLOAD_COMPLETE {\"extra_download_id\":99}");

        assertEquals("Download Complete", shown(99).tickerText.toString());
        assertEquals("", shown(99).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void systemNotificationClickBringsTheAppUpOnlyFromTheBackground() throws Exception {
        // While the app is in front, the system click neither prints "app in front" nor sets the
        // flag.
        device.line("broadcast android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED {}");
        assertFalse(device.printed.contains("app in front"));
        assertEquals("", device.exec("NativeUtils", "hasLocalNotification", "[]").get(0).value);

        device.line("pause");
        device.line("broadcast android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED {}");

        assertTrue(device.printed.contains("app in front"));
        assertEquals("download", device.exec("NativeUtils", "hasLocalNotification", "[]").get(0).value);
    }
}
