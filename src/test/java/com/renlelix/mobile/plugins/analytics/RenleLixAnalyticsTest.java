/*
 * Tests the analytics plugin through the bridge, with a freshly started device before every test.
 * Each call goes through exec, which requires exactly one result. A plugin that answered twice or
 * not at all therefore fails the test before any status or value is checked. Logged events are
 * checked through the text lines the device printed, where the parameters appear as a map.
 */
package com.renlelix.mobile.plugins.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldedor.player.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 27: the RenleLixAnalytics plugin, and the station_id user property NativeUtils sets at start. */
@RunWith(RobolectricTestRunner.class)
public class RenleLixAnalyticsTest {
    private Device device;

    @Before
    public void start() throws Exception {
        device = new Device().start();
    }

    /**
     * Fails the test unless the action produced exactly one result, then hands that result back
     * for status and value checks.
     */
    private Device.Result exec(String action, String args) throws Exception {
        List<Device.Result> results = device.exec("RenleLixAnalytics", action, args);
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void stationIdIsSetAsUserPropertyAtStart() {
        // The property is set while the device starts, before any test code runs, so the test only
        // has to find the line among those already printed.
        assertTrue(device.printed.contains("analytics setUserProperty station_id=1001"));
    }

    @Test
    public void eventIsLoggedWithItsParametersAsText() throws Exception {
        Device.Result result = exec("logEventWithFirebase", "[\"play\",{\"station\":\"x\"}]");

        assertEquals("OK", result.status);
        assertTrue(device.printed.contains("analytics logEvent play {station=x}"));
    }

    @Test
    public void eventWithoutParametersIsLoggedEmpty() throws Exception {
        // A second argument that is not a JSON object is not an error. The event is still logged,
        // with an empty parameter map.
        assertEquals("OK", exec("logEventWithFirebase", "[\"stop\",\"not an object\"]").status);
        assertTrue(device.printed.contains("analytics logEvent stop {}"));
    }

    @Test
    public void eventWithoutNameFails() throws Exception {
        Device.Result result = exec("logEventWithFirebase", "[]");

        assertEquals("ERROR", result.status);
        // A missing event name gives ERROR with an empty message, not a description.
        assertEquals("", result.value);
    }

    @Test
    public void unknownActionFails() throws Exception {
        assertEquals("ERROR", exec("trackScreenView", "[]").status);
    }

    @Test
    public void initializeAndKruxActionsGiveTheirFixedReplies() throws Exception {
        // These actions have no effect the test can see. Only their fixed reply strings are
        // checked, and the first reply is empty.
        assertEquals("", exec("initializeFirebase", "[]").value);
        assertEquals("Krux task: initialize", exec("startKruxTrackerWithId", "[\"k\"]").value);
        assertEquals("Krux task: trackPageView", exec("trackPageViewWithKrux", "[]").value);
        assertEquals("Krux task: fireEvent", exec("fireEventWithKrux", "[]").value);
    }
}
