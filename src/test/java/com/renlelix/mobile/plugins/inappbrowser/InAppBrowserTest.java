/*
 * Drives the in-app browser plugin on a started device whose browser is already shown. Before each
 * test, the allowed domain list is set to the local site and show is called with a 50 dp top
 * margin. The show call's callback id is kept in events. Every event the browser emits later
 * (shown, navigation state, login, logout, swipes) arrives as a further result on that id. Tests
 * feed simulated page loads, link taps and touches through device.line, then read the new results,
 * the WebView's shadow state or the printed intent lines.
 */
package com.renlelix.mobile.plugins.inappbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.raldedor.player.Device;
import com.renlelix.mobile.plugins.nativeutils.NativeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 28: the InAppBrowser plugin, shown 50 dp below the page's header over the site http://127.0.0.1:8080. */
@RunWith(RobolectricTestRunner.class)
public class InAppBrowserTest {
    /**
     * Serves both as the prefix given to setDomains and as the base of every test URL.
     */
    private static final String SITE = "http://127.0.0.1:8080";
    private Device device;
    /** The callback id of show, which carries the browser's events. */
    private String events;

    @Before
    public void showBrowser() throws Exception {
        device = new Device().start();
        device.exec("InAppBrowser", "setDomains", "[\"" + SITE + "/\"]");
        // show keeps its callback open, so its id is read from the first result and matched
        // against later results instead of counting positions.
        events = device.exec("InAppBrowser", "show", "[50,0,\"fromright\"]").get(0).callbackId;
    }

    private List<Object> exec(String action, String args) throws Exception {
        List<Object> values = new ArrayList<>();
        // Only the values are kept, in result order, so a test can compare them as a plain list.
        for (Device.Result result : device.exec("InAppBrowser", action, args)) {
            values.add(result.value);
        }
        return values;
    }

    /** The browser's events from the n-th result on. */
    private List<Object> eventsFrom(int n) {
        List<Object> values = new ArrayList<>();
        // n is normally the results size taken just before an action, which limits the list to
        // what that action caused. Results on other callback ids are dropped.
        for (Device.Result result : device.results.subList(n, device.results.size())) {
            if (result.callbackId.equals(events)) {
                values.add(result.value);
            }
        }
        return values;
    }

    private WebView view() {
        return device.inAppWebView();
    }

    private int dp(View view, int px) {
        // Turns layout pixels back into dp using the screen density and rounds, so a 50 dp margin
        // reads back as 50 at any density.
        return Math.round(px / view.getResources().getDisplayMetrics().density);
    }

    private boolean asked(String intent) {
        // The device prints an intent line for each request handed to another app, and the test
        // looks for an exact match.
        return device.printed.contains("intent " + intent);
    }

    // ---------------------------------------------------------------- one test a job

    @Test
    public void showPutsTheBrowserFiftyDpBelowTheTopOfTheOverlayAndSaysShown() {
        Device.Result shown = device.resultsFor(events).get(0);
        assertEquals("shown", shown.value);
        // keep means the callback stays open for further results.
        assertTrue(shown.keep);
        WebView view = view();
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals(NativeUtils.getParentView(), view.getParent());
        assertEquals(View.VISIBLE, view.getVisibility());
        // The view is anchored to the overlay's top with the show margin and no bottom margin.
        assertEquals(RelativeLayout.TRUE, place.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(50, dp(view, place.topMargin));
        assertEquals(0, place.bottomMargin);
        // Mixed content is refused.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
    }

    @Test
    public void openLoadsTheLoaderPageThatSendsTheEngineOnToTheUrl() throws Exception {
        assertEquals("", exec("open", "[\"" + SITE + "/a\"]").get(0));

        // open does not load the URL itself. It loads a small page whose base and history URL are
        // the target and whose script replaces the location.
        ShadowWebView.LoadDataWithBaseURL loader = shadowOf(view()).getLastLoadDataWithBaseURL();
        assertEquals(SITE + "/a", loader.baseUrl);
        assertEquals(SITE + "/a", loader.historyUrl);
        // The slashes in the URL appear escaped inside the script string.
        assertTrue(loader.data.contains("window.location.replace(\"http:\\/\\/127.0.0.1:8080\\/a\")"));
    }

    @Test
    public void pageLoadsReportTheUrlAndWhetherTheBrowserCanGoBackOrForward() throws Exception {
        int from = device.results.size();
        device.line("page " + SITE + "/a");
        // Each page load reports back and forward state both before and after the current URL,
        // five events in all. After the first page there is nothing to go back to.
        assertEquals(Arrays.asList("cannotback", "cannotforward", "current:" + SITE + "/a", "cannotback", "cannotforward"),
                eventsFrom(from));

        from = device.results.size();
        // A link followed from a loaded page adds history, so the second report says canback.
        device.line("link " + SITE + "/b");
        assertEquals(Arrays.asList("canback", "cannotforward", "current:" + SITE + "/b", "canback", "cannotforward"),
                eventsFrom(from));
    }

    @Test
    public void theSitesSignInAndSignOutLinksGoToTheAppNotTheWebView() throws Exception {
        device.line("page " + SITE + "/a");
        for (String path : new String[] {"/login", "/signup?x=1", "/settings", "/logout"}) {
            int from = device.results.size();
            device.line("link " + SITE + path);
            // Sign-in, sign-up and settings paths all give login, and logout gives logout. None of
            // them is loaded, so history stays at the one page.
            assertEquals(Arrays.asList(path.equals("/logout") ? "logout" : "login"), eventsFrom(from));
        }
        assertEquals(1, view().copyBackForwardList().getSize());
    }

    @Test
    public void externalLinksSystemTargetAndPhoneNumbersGoToOtherApps() throws Exception {
        // The external marker, a _system open, tel: and mailto: are all handed out as intents and
        // never enter the WebView history. The http ones carry the app's id in the intent URI, and
        // tel: becomes a dial action.
        device.line("link " + SITE + "/c?renlelix_link_external=1");
        assertEquals("", exec("open", "[\"example.com/x\",\"_system\"]").get(0));
        device.line("link tel:123");
        device.line("link mailto:a@b.c");

        String id = ";S.com.android.browser.application_id=com.raldedor.player;end";
        assertTrue(asked(SITE + "/c?renlelix_link_external=1#Intent" + id));
        assertTrue(asked("http://example.com/x#Intent" + id));
        assertTrue(asked("tel:123#Intent;action=android.intent.action.DIAL;end"));
        assertTrue(asked("mailto:a@b.c"));
        assertEquals(0, view().copyBackForwardList().getSize());
    }

    @Test
    public void inSinglePageModeALinkAfterATouchGoesToTheSystemBrowserUntilTheNextOpen() throws Exception {
        exec("setSinglePageMode", "[true]");
        device.line("link " + SITE + "/a");
        device.line("touch");
        device.line("link " + SITE + "/b");
        exec("open", "[\"" + SITE + "/c\"]");
        device.line("link " + SITE + "/d");

        // The link before any touch stays in the view and the link after a touch leaves as an
        // intent. The next open resets this, so /d loads again, leaving two history entries.
        assertFalse(device.printed.toString().contains("intent " + SITE + "/a"));
        assertTrue(device.printed.toString().contains("intent " + SITE + "/b#Intent"));
        assertEquals(SITE + "/d", view().getUrl());
        assertEquals(2, view().copyBackForwardList().getSize());
    }

    @Test
    public void swipesAcrossThePageAreReportedAndShortMovesAreNot() throws Exception {
        int from = device.results.size();
        // A 300 px move along one axis gives one swipe in that direction. The 100 px move is too
        // short, and the diagonal 300/300 move gives nothing.
        for (String swipe : new String[] {"-300 0", "300 0", "0 -300", "0 300", "-100 0", "-300 300"}) {
            device.line("touch " + swipe);
        }
        assertEquals(Arrays.asList("swipeleft", "swiperight", "swipeup", "swipedown"), eventsFrom(from));
    }

    @Test
    public void goBackAndGoForwardMoveThroughTheHistory() throws Exception {
        device.line("page " + SITE + "/a");
        device.line("page " + SITE + "/b");

        assertEquals("", exec("goBack", "[]").get(0));
        assertEquals(SITE + "/a", view().getUrl());
        assertEquals("", exec("goForward", "[]").get(0));
        assertEquals(SITE + "/b", view().getUrl());
    }

    @Test
    public void reloadAsksThePageToReloadItself() throws Exception {
        assertEquals("", exec("reload", "[]").get(0));
        // Reload is done by script in the page, checked as the last script evaluated.
        assertEquals("window.location.reload(true)", shadowOf(view()).getLastEvaluatedJavascript());
    }

    @Test
    public void scrollTopScrollsThePageBackToTheTop() throws Exception {
        view().scrollTo(0, 300);
        assertEquals("", exec("scrollTop", "[]").get(0));
        assertEquals(0, view().getScrollY());
    }

    @Test
    public void setMarginsMovesTheWebViewsEdges() throws Exception {
        assertEquals("", exec("setMargins", "[10,20]").get(0));
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) view().getLayoutParams();
        // The new values replace both margins while the top anchoring stays.
        assertEquals(10, dp(view(), place.topMargin));
        assertEquals(20, dp(view(), place.bottomMargin));
        assertEquals(RelativeLayout.TRUE, place.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
    }

    @Test
    public void hideAndDestroyEndsTheOpenCallbackAndRemovesTheView() throws Exception {
        WebView view = view();
        // hide with destroy set answers twice. First it closes the show callback, then it answers
        // its own call. Plugin calls here run setDomains 1, show 2, hide 3, hence InAppBrowser3.
        List<Device.Result> ended = device.exec("InAppBrowser", "hide", "[\"\",true]");

        assertEquals(events + " OK \"\"", ended.get(0).toString());
        assertEquals("InAppBrowser3 OK \"\"", ended.get(1).toString());
        // The view is emptied to about:blank, removed from the overlay and destroyed.
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        assertEquals(null, view.getParent());
        assertTrue(shadowOf(view).wasDestroyCalled());
    }

    @Test
    public void aHiddenShowKeepsTheBrowserHidden() throws Exception {
        exec("hide", "[\"\",true]");
        // After a destroy, show still answers shown, but the hidden animation leaves the view
        // GONE.
        assertEquals(Arrays.asList("shown"), exec("show", "[0,0,\"hidden\"]"));
        assertEquals(View.GONE, view().getVisibility());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void onlyTheListedDomainsSignInOrOutAndSetDomainsReplacesTheList() throws Exception {
        // Before setDomains only the local http site is listed, so the other host's login and the
        // https logout both load as ordinary pages.
        device.line("link http://other.host/login");
        device.line("link https://127.0.0.1:8080/logout");
        assertEquals("https://127.0.0.1:8080/logout", view().getUrl());

        // setDomains replaces the list. Afterwards the other host's login is caught and the local
        // one loads.
        exec("setDomains", "[\"http://other.host\"]");
        int from = device.results.size();
        device.line("link http://other.host/login");
        device.line("link " + SITE + "/login");
        // Only the first event is compared, because the local page load adds navigation events
        // after it.
        assertEquals(Arrays.asList("login"), eventsFrom(from).subList(0, 1));
        assertEquals(SITE + "/login", view().getUrl());
    }

    @Test
    public void theLoaderPageKeepsTheUrlInsideItsScriptString() throws Exception {
        // The URL carries a quote and a closing script tag, and the loader must escape both.
        exec("open", "[\"" + SITE + "/q?a=\\\"</script><script>x()\"]");
        String data = shadowOf(view()).getLastLoadDataWithBaseURL().data;
        // split with limit -1 counts the closing tags; a count of one means only the loader's own
        // tag is present.
        assertEquals(1, data.split("</script>", -1).length - 1);
        assertTrue(data.contains("replace(\"http:\\/\\/127.0.0.1:8080\\/q?a=\\\"\\u003c\\/script\\u003e\\u003cscript\\u003ex()\")"));
    }

    @Test
    public void openAddsTheSchemeAndTakesAnEmptyUrlForAboutBlank() throws Exception {
        exec("open", "[\"127.0.0.1:8080/a\"]");
        assertEquals(SITE + "/a", shadowOf(view()).getLastLoadDataWithBaseURL().baseUrl);
        // An empty URL becomes about:blank.
        exec("open", "[\"\"]");
        assertEquals("about:blank", shadowOf(view()).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void aSecondShowEndsTheFirstShowsCallback() throws Exception {
        // hide without destroy only sets the view GONE and leaves the show callback open.
        exec("hide", "[\"\",false]");
        assertEquals(View.GONE, view().getVisibility());
        assertTrue(device.resultsFor(events).get(device.resultsFor(events).size() - 1).keep);

        // The new show first closes the previous show callback with keep false, then answers
        // shown.
        List<Device.Result> second = device.exec("InAppBrowser", "show", "[0,0,\"fromleft\"]");
        assertEquals(events, second.get(0).callbackId);
        assertFalse(second.get(0).keep);
        assertEquals("shown", second.get(1).value);
        assertEquals(View.VISIBLE, view().getVisibility());
    }

    @Test
    public void tasksWaitInTurnWhileHidingWaitsForTheBlankPage() throws Exception {
        // With no page-load callbacks, the about:blank load never reports that it finished, so
        // hide's answer waits.
        shadowOf(view()).performNoPageLoadClientCallbacks();
        assertTrue(device.exec("InAppBrowser", "hide", "[\"\",true]").isEmpty());
        // A show queued behind the pending hide gets no answer yet either.
        assertTrue(device.exec("InAppBrowser", "show", "[0,0,\"hidden\"]").isEmpty());

        int from = device.results.size();
        // Once the blank page reports loaded, the queued answers come out in call order: the old
        // show callback closes, hide answers, then the new show says shown.
        device.line("page about:blank");
        List<String> order = new ArrayList<>();
        for (Device.Result result : device.results.subList(from, device.results.size())) {
            order.add(result.callbackId + " " + result.value);
        }
        assertEquals(Arrays.asList(events + " ", "InAppBrowser3 ", "InAppBrowser4 shown"), order);
    }
}
