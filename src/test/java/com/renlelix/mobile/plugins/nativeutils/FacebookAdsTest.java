/*
 * Tests the NativeUtils actions for Facebook sign-in and Graph calls, the banner ad and crash
 * reporting, with a freshly started device per test. Most actions go through call, which requires
 * exactly one result. The banner load instead keeps its callback open until the ad arrives, which
 * the test lets happen with device.waitFor. The banner, and a strip view placed just before it in
 * the overlay, are found by walking the overlay's children. Crash-reporting start-up is read from
 * Robolectric's captured log.
 */
package com.renlelix.mobile.plugins.nativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.raldedor.player.Device;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Jobs 16, 24, 26 and 3: Facebook sign-in, the banner ad, crash reporting set-up and forceCrash. */
@RunWith(RobolectricTestRunner.class)
public class FacebookAdsTest {
    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device().start();
    }

    private Device.Result call(String action, String args) throws Exception {
        List<Device.Result> results = device.exec("NativeUtils", action, args);
        assertEquals(1, results.size());
        return results.get(0);
    }

    private void assertError(String message, Device.Result result) {
        assertEquals("ERROR", result.status);
        assertEquals(message, result.value);
    }

    @Test
    public void fbLoginSignsInAndTheGraphAnswersWithTheUser() throws Exception {
        Device.Result login = call("fbLogin", "[\"public_profile\",\"email\"]");

        assertEquals("OK", login.status);
        JSONObject status = (JSONObject) login.value;
        assertEquals("connected", status.getString("status"));
        JSONObject auth = status.getJSONObject("authResponse");
        // The token only has to be present; its value is not checked.
        assertFalse(auth.getString("accessToken").isEmpty());
        // Whole seconds left of the token's hour, as a string
        long expiresIn = Long.parseLong(auth.getString("expiresIn"));
        // The 3590 lower bound allows up to ten seconds between issuing the token and this check.
        assertTrue(expiresIn > 3590 && expiresIn <= 3600);
        assertTrue(auth.getBoolean("session_key"));
        Device.Result me = call("fbGraphAPI", "[\"me?fields=id\",[\"public_profile\"]]");
        // The Graph answer for me carries the same user id the login returned.
        assertEquals(auth.getString("userID"), ((JSONObject) me.value).getString("id"));
    }

    @Test
    public void publishPermissionsAreToldByPrefixOrNameAndNotMixedWithRead() throws Exception {
        // All three publish names are accepted together, and a later Graph call listing one of
        // them passes.
        assertEquals("OK", call("fbLogin", "[\"publish_actions\",\"manage_pages\",\"ads_management\"]").status);
        assertEquals("OK", call("fbGraphAPI", "[\"me\",[\"manage_pages\"]]").status);

        // Mixing a read permission with a publish one fails with the message shown, and so does an
        // empty list.
        assertError("Your app can't ask for both read and write permissions.", call("fbLogin", "[\"email\",\"rsvp_event\"]"));
        assertError("No permissions specified at login.", call("fbLogin", "[]"));
    }

    @Test
    public void graphCallsCheckPermissionsAndSplitThePathFromItsQuery() throws Exception {
        call("fbLogin", "[\"public_profile\"]");

        // One listed permission that was not granted at login fails the whole call.
        assertError("Permissions not granted.", call("fbGraphAPI", "[\"me?fields=id\",[\"public_profile\",\"user_friends\"]]"));
        // No permission list: nothing to check
        assertEquals("OK", call("fbGraphAPI", "[\"me?fields=id&limit=5\"]").status);
        // Only the part before ? is treated as the path, and me/friends is rejected even with an
        // empty permission list.
        assertError("Unknown path components: /me/friends", call("fbGraphAPI", "[\"me/friends?limit=5\",[]]"));

        // logoutAll gives no result at once, and afterwards Graph calls report that the user is
        // not logged in.
        assertTrue(device.exec("NativeUtils", "logoutAll", "[]").isEmpty());
        assertError("Not logged in to Facebook.", call("fbGraphAPI", "[\"me\",[]]"));
    }

    private View banner() {
        RelativeLayout overlay = NativeUtils.getParentView();
        for (int i = 0; i < overlay.getChildCount(); i++) {
            if (overlay.getChildAt(i) instanceof PublisherAdView) {
                return overlay.getChildAt(i);
            }
        }
        throw new AssertionError("no banner in the overlay");
    }

    private View strip() {
        RelativeLayout overlay = NativeUtils.getParentView();
        // The strip is the overlay child directly before the banner in drawing order.
        return overlay.getChildAt(overlay.indexOfChild(banner()) - 1);
    }

    @Test
    public void theBannerLoadsShowsAboveTheToolbarAndHides() throws Exception {
        // loadBannerAd answers only when the ad arrives. waitFor lets 500 ms pass for that, and
        // the answer is the banner height, 50.
        assertTrue(device.exec("NativeUtils", "loadBannerAd", "[\"/123/unit\",320,50]").isEmpty());
        device.waitFor(500);
        assertEquals(50, device.results.get(device.results.size() - 1).value);

        assertEquals("OK", call("showBannerAd", "[]").status);
        // Both views must sit 50 dp above the bottom, converted to pixels with the app's density.
        int toolbar = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, device.app.getResources().getDisplayMetrics());
        for (View view : new View[] {banner(), strip()}) {
            assertEquals(View.VISIBLE, view.getVisibility());
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            assertEquals(toolbar, params.bottomMargin);
            assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        }

        assertEquals("OK", call("hideBannerAd", "[]").status);
        assertEquals(View.GONE, banner().getVisibility());
        assertEquals(View.GONE, strip().getVisibility());
    }

    @Test
    public void aBannerShownWhileLoadingAppearsWhenTheAdArrives() throws Exception {
        assertTrue(device.exec("NativeUtils", "loadBannerAd", "[\"/123/unit\",320,50]").isEmpty());
        // A second load while loading answers at once with the height.
        assertEquals(50, call("loadBannerAd", "[\"/123/unit\",320,50]").value);
        // Showing before the ad arrives leaves the banner GONE. Once loading ends it becomes
        // visible with the strip, and the first load's kept callback gets the height.
        call("showBannerAd", "[]");
        assertEquals(View.GONE, banner().getVisibility());

        device.waitFor(500);
        assertEquals(View.VISIBLE, banner().getVisibility());
        assertEquals(View.VISIBLE, strip().getVisibility());
        assertEquals(50, device.resultsFor("NativeUtils1").get(0).value);
    }

    @Test
    public void aBannerWithoutUnitOrSizeOrArgumentsIsAnError() throws Exception {
        // A blank unit, a zero width or no arguments all fail at once.
        assertEquals("ERROR", call("loadBannerAd", "[\"  \",320,50]").status);
        assertEquals("ERROR", call("loadBannerAd", "[\"/123/unit\",0,50]").status);
        assertEquals("ERROR", call("loadBannerAd", "[]").status);
    }

    @Test
    public void crashReportingStartsUnderTheFirebasePackageNameThenTheRealOneReturns() {
        // Crash reporting starts while the app reports its package name with a firebase suffix.
        // The station id is then set under the real name, and the package name reads as the real
        // one again.
        List<ShadowLog.LogItem> fabric = ShadowLog.getLogsForTag("Fabric");
        assertEquals("Starting Fabric for app identifier com.raldedor.player.firebase, package com.raldedor.player.firebase",
                fabric.get(0).msg);
        List<ShadowLog.LogItem> crashlytics = ShadowLog.getLogsForTag("Crashlytics");
        assertEquals("setString station_id=1001 for package com.raldedor.player", crashlytics.get(crashlytics.size() - 1).msg);
        assertEquals("com.raldedor.player", device.app.getPackageName());
    }

    @Test
    public void forceCrashEndsTheAppWithAnUncaughtException() throws Exception {
        try {
            // The crash comes out here as the thrown RuntimeException, and the device also prints
            // an app crashed line for it.
            device.line("exec NativeUtils forceCrash []");
            fail("the app did not crash");
        } catch (RuntimeException e) {
            assertEquals("Crash forced by the page", e.getMessage());
        }
        assertTrue(device.printed.contains("app crashed: java.lang.RuntimeException: Crash forced by the page"));
    }
}
