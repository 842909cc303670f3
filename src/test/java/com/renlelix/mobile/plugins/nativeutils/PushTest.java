/*
 * Exercises push messaging from registration to delivery. Every test starts registered with sender
 * 123, with the token as result 0, and waits until the showMessages preference is on. Messages
 * arrive through the device's "push" lines. In front they reach the page as "message" results.
 * After "pause", which the test names treat as the app being in the background, they become
 * notifications, and tapping one brings the app up and then sends its message. Results are read by
 * arrival index, so index 1 is the first message after the token.
 */
package com.renlelix.mobile.plugins.nativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.raldedor.player.Device;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 20: push registration, FCMService's delivery (page or notification) and the notification's tap. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Device device;

    @Before
    public void register() throws Exception {
        device = new Device().start();
        device.exec("NativeUtils", "registerForPush", "[{\"senderID\":\"123\"}]");
        // next waits because the token is sent from the registration thread, not during exec.
        JSONObject token = (JSONObject) next(0).value;
        assertEquals("deviceID", token.getString("type"));
        assertFalse(token.getString("value").isEmpty());
        awaitShowing(true);
    }

    /** Registration and unregistration switch FCMService's showing on and off from their own thread. */
    private void awaitShowing(boolean on) throws Exception {
        // The default passed to getBoolean is the opposite of the wanted value, so a missing key
        // keeps the loop waiting. After 2000 polls the loop ends without failing.
        for (int i = 0; i < 2000 && device.app.getSharedPreferences("GCMFile", 0).getBoolean("showMessages", !on) != on; i++) {
            device.waitFor(20);
        }
    }

    @After
    public void close() throws Exception {
        device.line("close");
    }

    /** The result at that index once the app's own thread has sent it. */
    private Device.Result next(int index) throws Exception {
        // Polls until the list holds more than index entries. After 2000 polls the get throws if
        // the result never came.
        for (int i = 0; i < 2000 && device.results.size() <= index; i++) {
            device.waitFor(20);
        }
        return device.results.get(index);
    }

    /** The message events the page got, as the JSON the app sends. */
    private JSONObject message(int index) throws Exception {
        JSONObject event = (JSONObject) device.results.get(index).value;
        assertEquals("message", event.getString("type"));
        // The event's value is itself a JSON string, so it is parsed a second time.
        return new JSONObject(event.getString("value"));
    }

    private StatusBarNotification[] shown() {
        return ((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    @Test
    public void messageInFrontGoesToThePageOnce() throws Exception {
        device.line("push {\"id\":\"1\",\"message\":\"Hello\",\"title\":\"T\"}");
        // The same id is pushed twice, yet only one message (index 1) follows the token, which
        // gives two results in all.
        device.line("push {\"id\":\"1\",\"message\":\"Hello\",\"title\":\"T\"}");

        assertEquals(2, device.results.size());
        JSONObject message = message(1);
        // background is 0 for a message delivered while the app is in front, and no notification
        // is posted.
        assertEquals(0, message.getInt("background"));
        assertEquals("Hello", message.getJSONObject("aps").getString("message"));
        assertEquals("T", message.getJSONObject("aps").getString("title"));
        assertEquals(0, shown().length);
    }

    @Test
    public void messageInBackgroundIsShownAndItsTapBringsTheAppUpWithIt() throws Exception {
        device.line("pause");
        // notId becomes the notification's id and msgcnt its number.
        device.line("push {\"id\":\"2\",\"message\":\"Hello\",\"title\":\"T\",\"notId\":\"5\",\"msgcnt\":\"3\"}");

        assertEquals(1, device.results.size());
        StatusBarNotification posted = shown()[0];
        assertEquals(5, posted.getId());
        // The title shown is the app name, not the message's title "T".
        assertEquals("Raldedor Player", posted.getNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", posted.getNotification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, posted.getNotification().number);

        // "tap 5" taps the notification by its notId. Only then is the message sent, with
        // background 1.
        device.line("tap 5");

        assertTrue(device.printed.contains("app in front"));
        assertEquals(1, message(1).getInt("background"));
        assertEquals("2", message(1).getJSONObject("aps").getString("id"));
    }

    @Test
    public void theTapOnAnOlderNotificationBringsItsOwnMessage() throws Exception {
        device.line("pause");
        device.line("push {\"id\":\"2\",\"message\":\"Older\",\"notId\":\"5\"}");
        device.line("push {\"id\":\"3\",\"message\":\"Newer\",\"notId\":\"6\"}");
        // Tapping 5 after 6 was posted still delivers "Older", so each notification carries its
        // own message.
        device.line("tap 5");

        assertEquals("Older", message(1).getJSONObject("aps").getString("message"));
    }

    @Test
    public void messageInBackgroundWithoutTextIsNotShown() throws Exception {
        device.line("pause");
        // A message with a title but no message text posts no notification.
        device.line("push {\"id\":\"3\",\"title\":\"T\"}");

        assertEquals(0, shown().length);
    }

    @Test
    public void messageWithoutAPageCallbackIsKeptForTheNextRegistration() throws Exception {
        // An empty options object fails registration (result 1, ERROR), which leaves no page
        // callback. The push that follows is therefore held and not sent, and the result count
        // stays at 2.
        device.exec("NativeUtils", "registerForPush", "[{}]");
        device.line("push {\"id\":\"4\",\"message\":\"Later\"}");
        assertEquals(2, device.results.size());

        device.exec("NativeUtils", "registerForPush", "[{\"senderID\":\"123\"}]");

        // The message is handed over at once, the token by the registration thread: in either order.
        int at = ((JSONObject) next(3).value).getString("type").equals("message") ? 3 : 2;
        assertEquals("Later", message(at).getJSONObject("aps").getString("message"));
        // The token and the held message fill slots 2 and 3, so 5 - at picks whichever slot the
        // message did not take.
        assertEquals("deviceID", ((JSONObject) device.results.get(5 - at).value).getString("type"));
    }

    @Test
    public void afterUnregisterNothingIsShownOrSent() throws Exception {
        // Unregistering turns showMessages off from another thread, which awaitShowing(false)
        // waits for before pushing.
        device.exec("NativeUtils", "unregisterFromPush", "[{\"senderID\":\"123\"}]");
        awaitShowing(false);
        device.line("push {\"id\":\"5\",\"message\":\"Hello\"}");
        device.line("pause");
        device.line("push {\"id\":\"6\",\"message\":\"Hello\"}");

        // Result 1 is unregister's OK. No further result means neither push, in front or in
        // background, reached the page.
        assertEquals("OK", device.results.get(1).status);
        assertEquals(2, device.results.size());
        assertEquals(0, shown().length);
    }

    @Test
    public void registerWithoutSenderIdFailsAtOnce() throws Exception {
        List<Device.Result> results = device.exec("NativeUtils", "registerForPush", "[{}]");

        assertEquals("ERROR", results.get(0).status);
        // The missing senderID fails inside exec itself, with the JSON exception's text as the
        // error value.
        assertEquals("Exception: No value for senderID", results.get(0).value);
    }

    @Test
    public void onlyTheLastThreeIdsAreDroppedAsRepeats() throws Exception {
        // For 9, 10, 11, 12, 11, 9: the second 11 is among the last three ids (10, 11, 12) and is
        // dropped. 9 has left that window by then, so it is sent again, giving five messages plus
        // the token.
        for (String id : new String[] {"9", "10", "11", "12", "11", "9"}) {
            device.line("push {\"id\":\"" + id + "\",\"message\":\"m\"}");
        }

        assertEquals(6, device.results.size());
        assertEquals("12", message(4).getJSONObject("aps").getString("id"));
        assertEquals("9", message(5).getJSONObject("aps").getString("id"));
    }

    @Test
    public void messageDataBecomesThePagesJson() throws Exception {
        // The backslashes build the string {"a":1} as the value of obj, and "{not json" as a value
        // that fails to parse.
        device.line("push {\"id\":\"7\",\"from\":\"123\",\"collapse_key\":\"k\",\"message\":\"Hi\",\"msgcnt\":\"2\","
                + "\"obj\":\"{\\\"a\\\":1}\",\"list\":\"[1,2]\",\"bad\":\"{not json\"}");

        JSONObject message = message(1);
        JSONObject aps = message.getJSONObject("aps");
        assertEquals("message", message.getString("event"));
        assertEquals("123", message.getString("from"));
        assertEquals("k", message.getString("collapse_key"));
        // from and collapse_key are put at the top level and kept out of aps.
        assertFalse(aps.has("from") || aps.has("collapse_key"));
        // message is copied both to the top level and into aps.
        assertEquals("Hi", message.getString("message"));
        assertEquals("Hi", aps.getString("message"));
        assertEquals("2", message.getString("msgcnt"));
        // String values that parse as a JSON object or array become one. A value that fails to
        // parse stays the string it was.
        assertEquals(1, aps.getJSONObject("obj").getInt("a"));
        assertEquals(2, aps.getJSONArray("list").getInt(1));
        assertEquals("{not json", aps.getString("bad"));
    }
}
