/*
 * Starts the app under Robolectric and checks two things in order: its window is on screen, and
 * one bridge call to NativeUtils comes back as exactly one OK result whose value is the app's
 * label.
 */
package com.raldedor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 1: the app starts, loads its plugins from config.xml and answers through Cordova's bridge. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsAndNativeUtilsAnswersThroughTheBridge() throws Exception {
        Device device = new Device().start();
        assertTrue(device.controller.get().getWindow().getDecorView().isShown());

        // Arguments travel as a JSON array in a string, so an action that takes none is passed an
        // empty array.
        List<Device.Result> results = device.exec("NativeUtils", "getPackageName", "[]");

        assertEquals(1, results.size());
        assertEquals("OK", results.get(0).status);
        assertEquals("Raldedor Player", results.get(0).value);
    }
}
