/*
 * Hosts a second web view inside the Cordova activity and drives it from JavaScript calls. execute
 * maps each action to a handler, and most handlers wrap their arguments in a Runnable that enters
 * a single-file queue run on the UI thread. Only one queued task runs at a time, and each must
 * call endCurrentTask when done, possibly after an animation or page load, or the queue stops.
 * Show builds or re-attaches the browser view and adopts the caller's callback as a long-lived
 * event channel, over which navigation, history, swipe, login and logout events are sent with
 * keepCallback set. Hide animates the view away and, when destroying, first loads about:blank
 * before removing it. Registered domain prefixes decide which link paths are intercepted and which
 * pages get a style injection.
 */
package com.renlelix.mobile.plugins.inappbrowser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.renlelix.mobile.plugins.nativeutils.NativeUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaHttpAuthHandler;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public final class InAppBrowser extends CordovaPlugin {

	/**
	 * Lock for updateBrowserStateTask only; the task queue and the domain list are guarded by
	 * their own monitors.
	 */
	private static final Object SYNC_OBJECT = new Object();
	
	protected static final String LOG_TAG = "InAppBrowser";
	private static final String SYSTEM = "_system";
	private static final String BLANK = "_blank";
	/**
	 * LOADER_HTML_1 and LOADER_HTML_2 wrap a target URL into a stub page that sets a no-referrer
	 * policy and, 333 ms after load, replaces its own location with the URL; the URL must pass
	 * through toScriptStringContent before it sits inside the quoted script string.
	 */
	private static final String LOADER_HTML_1 = "<head><meta name=\"referrer\" content=\"no-referrer\"><script type=\"text/javascript\">window.onload=function(){setTimeout(function(){window.location.replace(\"";
	private static final String LOADER_HTML_2 = "\");},333);};</script></head><body></body>";
	/**
	 * Text that a JavaScript null can arrive as after string conversion; OpenTask treats it as
	 * absent.
	 */
	private static final String NULL = "null";
	/**
	 * Any URL containing this query text goes to the system browser, both from open and from links
	 * followed inside the page.
	 */
	private static final String RENLELIX_URL_PARAM_LINK_EXTERNAL = "renlelix_link_external=1";

 	/**
 	 * Compared against what is left of a URL after a registered domain prefix is stripped; these
 	 * are prefix tests, so /login also matches /login?x=1.
 	 */
 	private static final String DOMAIN_LOGIN_URL_PATH = "/login";
 	private static final String DOMAIN_LOGOUT_URL_PATH = "/logout";
 	private static final String DOMAIN_SIGN_UP_URL_PATH = "/signup";
 	private static final String DOMAIN_SETTINGS_URL_PATH = "/settings";
 	private static final String DOMAIN_COMMENT_URL_PATH = "/wp-comments-post.php";

	/**
	 * Pending UI-thread work; currentTask is the one running, and nothing else leaves the queue
	 * until endCurrentTask clears it.
	 */
	private final ArrayList<Runnable> taskQueue = new ArrayList<Runnable>();
	/**
	 * Domain prefixes without a trailing slash, in the order given to setDomains; web view
	 * callbacks read the list too, so every access synchronizes on it.
	 */
	private final ArrayList<String> domainList = new ArrayList<String>();
	/**
	 * Event channel from the most recent completed show; kept open with keepCallback and finished
	 * with success when it is replaced or the view is destroyed.
	 */
	private CallbackContext iabCallbackContext;
	private InAppWebView iabWebView;
	private View disableTouchView;
	private Runnable currentTask;
	/**
	 * Non-null while a state report is posted but has not yet run, so a burst of page events
	 * produces one report.
	 */
	private Runnable updateBrowserStateTask;
	/**
	 * When true, a link followed after the user has touched the page opens in the system browser
	 * instead of loading in place.
	 */
	private boolean singlePageMode;
	/**
	 * Set on a touch-down the gesture detector does not consume; cleared when a page is opened or
	 * a login, logout or comment path is seen.
	 */
	private boolean hasClickedPage;
	
	
	@Override
	protected void pluginInitialize() {
		// Parent view setup is delegated first; the remaining state is reset so the plugin starts
		// with no browser view.
		NativeUtils.configureParentView(cordova.getActivity(), this.webView);
		
		iabCallbackContext = null;
		iabWebView = null;
		currentTask = null;
		updateBrowserStateTask = null;
		singlePageMode = false;
		hasClickedPage = false;
		disableTouchView = null;
	}
	

	@Override
	public void onReset() {}
	

	@Override
	public void onPause(boolean multitasking) {
		// Forwarded only when a browser view exists, since the first show creates it.
		if (iabWebView != null) {
			iabWebView.onPause();
		}
	}

	
	@Override
	public void onResume(boolean multitasking) {
		if (iabWebView != null) {
			iabWebView.onResume();
		}
	}
	
	
	@Override
	public void onDestroy() {
		// Hides without animation and destroys the view, posted straight to the UI thread instead
		// of through the task queue, so it does not wait behind queued work; with no caller
		// callback only the event channel is finished.
		HideTask task = new HideTask();
		task.animate = "";
		task.destroy = true;
		task.callbackContext = null;
		cordova.getActivity().runOnUiThread(task);
	}


	/**
	 * Returns true for every action. Show, hide and open reply when their queued task finishes,
	 * while the navigation, scroll and margin actions reply as soon as their task is queued.
	 */
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		switch (action) {
		case "setDomains":
			setDomains(data, callbackContext);
			break;
		case "setSinglePageMode":
			setSinglePageMode(data, callbackContext);
			break;
		case "show":
			show(data, callbackContext);
			break;
		case "hide":
			hide(data, callbackContext);
			break;
		case "open":
			open(data, callbackContext);
			break;
		case "goBack":
			goBack(callbackContext);
			break;
		case "goForward":
			goForward(callbackContext);
			break;
		case "reload":
			reload(callbackContext);
			break;
		case "scrollTop":
			scrollTop(callbackContext);
			break;
		case "setMargins":
			setMargins(data, callbackContext);
			break;
		}
		return true;
	}
	
	
	/**
	 * Appends to the tail and starts the task at once if nothing is running; calls may come from
	 * the plugin thread, so both steps hold the queue monitor.
	 */
	private void enqueueTask(Runnable task) {
		synchronized (taskQueue) {
			taskQueue.add(task);
			processTasks();
		}
	}
	
	
	/**
	 * Every queued task must reach this once on each of its paths to release the queue; tasks
	 * posted directly with runOnUiThread must not call it.
	 */
	private void endCurrentTask() {
		synchronized (taskQueue) {
			currentTask = null;
			processTasks();
		}
	}
	
	
	/**
	 * Removes the head and posts it to the UI thread; currentTask stays set until that task calls
	 * endCurrentTask, so tasks never overlap even while one waits for an animation or page load.
	 */
	private void processTasks() {
		synchronized (taskQueue) {
			if (currentTask == null && taskQueue.size() > 0) {
				currentTask = taskQueue.remove(0);
				cordova.getActivity().runOnUiThread(currentTask);
			}
		}
	}
	
	
	/**
	 * Replaces the whole list; each entry is trimmed and loses one trailing slash, so " host/ " is
	 * stored as "host". A missing entry becomes an empty string.
	 */
	private void setDomains(JSONArray data, CallbackContext callbackContext) {
		synchronized (domainList) {
			domainList.clear();
			for (int i = 0; i < data.length(); i++) {
				String domain = data.optString(i, "").trim();
				if (domain.endsWith("/")) {
					domain = domain.substring(0, domain.length() - 1);
				}
				domainList.add(domain);
			}
		}
		callbackContext.success("");
	}
	
	
	private void setSinglePageMode(JSONArray data, CallbackContext callbackContext) {
		// A missing or non-boolean first argument turns the mode off.
		singlePageMode = data.optBoolean(0, false);
		callbackContext.success("");
	}
	
	
	/**
	 * Margins are in dp and converted on the UI thread; animate picks fromright, fromleft, hidden
	 * or, for any other value, a 1 ms fade. The reply comes from ShowEndTask.
	 */
	private void show(JSONArray data, CallbackContext callbackContext) {
		ShowTask task = new ShowTask();
		task.topMargin = data.optInt(0, 0);
		task.bottomMargin = data.optInt(1, 0);
		task.animate = data.optString(2, "");
		task.callbackContext = callbackContext;
		enqueueTask(task);
	}
	
	
	private void hide(JSONArray data, CallbackContext callbackContext) {
		HideTask task = new HideTask();
		task.animate = data.optString(0, "");
		// Destroy defaults to true, so a hide call without a second argument tears the view down.
		task.destroy = data.optBoolean(1, true);
		task.callbackContext = callbackContext;
		enqueueTask(task);
	}

	
	/**
	 * Target defaults to _blank; OpenTask normalizes url and target on the UI thread.
	 */
	private void open(JSONArray data, CallbackContext callbackContext) {
		OpenTask task = new OpenTask();
		task.url = data.optString(0, "");
		task.target = data.optString(1, "_blank");
		task.callbackContext = callbackContext;
		enqueueTask(task);
	}
	
	
	/**
	 * The reply is sent before the task runs, so it does not tell whether history allowed the
	 * step.
	 */
	private void goBack(CallbackContext callbackContext) {
		enqueueTask(new BackTask());
		callbackContext.success("");
	}
	
	
	private void goForward(CallbackContext callbackContext) {
		enqueueTask(new ForwardTask());
		callbackContext.success("");
	}
	
	
	private void reload(CallbackContext callbackContext) {
		enqueueTask(new ReloadTask());
		callbackContext.success("");
	}
	
	
	private void scrollTop(CallbackContext callbackContext) {
		enqueueTask(new ScrollTopTask());
		callbackContext.success("");
	}
	
	
	/**
	 * SetMarginsTask applies the margins later; the caller is answered once the task is queued.
	 */
	private void setMargins(JSONArray data, CallbackContext callbackContext) {
		SetMarginsTask task = new SetMarginsTask();
		task.topMargin = data.optInt(0, 0);
		task.bottomMargin = data.optInt(1, 0);
		enqueueTask(task);
		callbackContext.success("");
	}
	
	
	/**
	 * file URLs get an explicit MIME type from the Cordova resource API so a viewer app can be
	 * matched. EXTRA_APPLICATION_ID lets a browser reuse one window for this app. Any failure,
	 * such as no matching activity, is swallowed.
	 */
	private void openInSystemBrowser(final String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse(url);
			if ("file".equals(uri.getScheme())) {
				intent.setDataAndType(uri, webView.getResourceApi().getMimeType(uri));
			} else {
				intent.setData(uri);
			}
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, cordova.getActivity().getPackageName());
			cordova.getActivity().startActivity(intent);
		} catch (Throwable t) { /* do nothing */ }
	}
	

	/**
	 * Returns what follows the first registered prefix the URL starts with, in list order, or an
	 * empty string when none match; with prefix D registered, D + "/login?next=2" gives
	 * "/login?next=2". An empty result starts with none of the path constants.
	 */
	private String extractPathForDomains(String url) {
		synchronized (domainList) {
			Iterator<String> iterator = domainList.iterator();
			while (iterator.hasNext()) {
				String domain = iterator.next();
				if (url.startsWith(domain)) {
					return url.substring(domain.length());
				}
			}
		}
		return "";
	}


	/**
	 * Posts at most one UpdateBrowserStateTask at a time; the task clears the field before reading
	 * history, so a change after that point posts a fresh report.
	 */
	private void updateBrowserState() {
		synchronized (SYNC_OBJECT) {
			if (updateBrowserStateTask == null) {
				updateBrowserStateTask = new UpdateBrowserStateTask();
				cordova.getActivity().runOnUiThread(updateBrowserStateTask);
			}
		}
	}
	
	
	/**
	 * Built once and reused: a full-size, transparent, clickable and focusable view that takes the
	 * touches and focus otherwise meant for views beneath it while a show or hide is in progress.
	 */
	private View getDisableTouchView() {
		if (disableTouchView == null) {
			disableTouchView = new View(cordova.getActivity());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			disableTouchView.setLayoutParams(params);
			disableTouchView.setBackground(null);
			disableTouchView.setBackgroundColor(Color.TRANSPARENT);
			disableTouchView.setClickable(true);
			disableTouchView.setFocusable(true);
			disableTouchView.setFocusableInTouchMode(true);
		}
		return disableTouchView;
	}


	private void enableTouch() {
		RelativeLayout parentView = NativeUtils.getParentView();
		View disableTouchView = getDisableTouchView();
		// Removed only when attached to the current parent, so a second call has no further
		// effect.
		if (disableTouchView.getParent() == parentView) {
			parentView.removeView(disableTouchView);
		}
	}
	
	
	private void disableTouch() {
		RelativeLayout parentView = NativeUtils.getParentView();
		View disableTouchView = getDisableTouchView();
		// Index -1 appends it after the existing children, so it draws above them and receives
		// touches first.
		if (disableTouchView.getParent() != parentView) {
			parentView.addView(disableTouchView, -1);
		}
	}
	
	
	private static String toScriptStringContent(String value) {
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1).replace("<", "\\u003c").replace(">", "\\u003e");
	}
	
	
	/**
	 * Adds the marker token once: appended after a space to a non-empty agent string that lacks
	 * it, or used alone when the string is empty or cannot be read. Settings errors are ignored.
	 */
	private static void appendRenleLixUserAgent(WebSettings webSettings) {
		String userAgent = null;
		try {
			userAgent = webSettings.getUserAgentString();
		} catch (Throwable t) { /* do nothing */ }
		if (userAgent != null && userAgent.length() > 0) {
			if (!userAgent.contains("RenleLixIAB")) {
				try {
					webSettings.setUserAgentString(userAgent + " RenleLixIAB");
				} catch (Throwable t) { /* do nothing */ }
			}
		} else {
			try {
				webSettings.setUserAgentString("RenleLixIAB");
			} catch (Throwable t) { /* do nothing */ }
		}
	}


	/**
	 * Turns fast one-finger flings into swipe events on the event channel and consumes the gesture
	 * only when an event was sent.
	 */
	private final class IabGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e1 != null && e2 != null) {
				if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) return false;
				if (iabCallbackContext != null) {
					boolean result = false;
					try {
						// Deltas are start minus end, so a positive dx means the finger moved
						// left: from x 600 to 300 gives dx 300, and with |dy| at most 200 and
						// |velocityX| over 800 this reports swipeleft.
						float dx = e1.getX() - e2.getX();
						float dy = e1.getY() - e2.getY();
		                float absDx = Math.abs(dx);
		                float absDy = Math.abs(dy);
		                // Either axis needs travel over 200 px and speed over 800 px/s, with drift
		                // on the other axis of at most 200 px; horizontal is checked first.
		                if (absDy <= 200 && Math.abs(velocityX) > 800 && absDx > 200) {
		                	PluginResult result1 = new PluginResult(PluginResult.Status.OK, (dx > 0) ? "swipeleft" : "swiperight");
		                	result1.setKeepCallback(true);
		                	iabCallbackContext.sendPluginResult(result1);
		                	result = true;
		                }
		                else if (absDx <= 200 && Math.abs(velocityY) > 800 && absDy > 200) {
		                	PluginResult result1 = new PluginResult(PluginResult.Status.OK, (dy > 0) ? "swipeup" : "swipedown");
		                	result1.setKeepCallback(true);
		                	iabCallbackContext.sendPluginResult(result1);
		                	result = true;
		                }
					}
					catch (Throwable t) { /* do nothing */ }
					return result;
				}
			}
			return false;
		}
	}
	

	/**
	 * Touches go to the gesture detector first; those it does not consume fall through to the web
	 * view, and a touch-down among them marks the page as clicked for single-page mode.
	 */
	private final class IabOnTouchListener implements View.OnTouchListener {
		private final GestureDetector gestureDetector;
		
		IabOnTouchListener(Context context) {
			gestureDetector = new GestureDetector(context, new IabGestureListener());
		}
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (gestureDetector.onTouchEvent(event)) return true;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				hasClickedPage = true;
			}
			return false;
		}
	}
	
	
	
	/**
	 * This and DomainLoginTask are posted straight to the UI thread from the web view client,
	 * outside the queue, so neither calls endCurrentTask.
	 */
	private final class DomainLogoutTask implements Runnable {
		@Override
		public void run() {
			if (iabCallbackContext != null) {
				PluginResult result = new PluginResult(PluginResult.Status.OK, "logout");
				result.setKeepCallback(true);
				iabCallbackContext.sendPluginResult(result);
			}
		}
	}
	
	
	
	private final class DomainLoginTask implements Runnable {
		@Override
		public void run() {
			if (iabCallbackContext != null) {
				PluginResult result = new PluginResult(PluginResult.Status.OK, "login");
				result.setKeepCallback(true);
				iabCallbackContext.sendPluginResult(result);
			}
		}
	}
	
	
	
	private final class SetMarginsTask implements Runnable {
		int topMargin;
		int bottomMargin;
		
		@Override
		public void run() {
			if (iabWebView != null) {
				DisplayMetrics metrics = cordova.getActivity().getResources().getDisplayMetrics();
				// dp become px for the current density, so 24 dp at density 3.0 gives 72 px;
				// relayout is skipped when both margins already match.
				int topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.topMargin, metrics);
				int bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.bottomMargin, metrics);
				
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)iabWebView.getLayoutParams();
				if (params.topMargin == topMargin && params.bottomMargin == bottomMargin) {
					// endCurrentTask runs on this early return too, or the queue would stall.
					endCurrentTask();
					return;
				}
				
				// Fresh params mirror those built in ShowTask, so the view stays anchored top-left
				// at full size inside the new margins.
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				params.topMargin = topMargin;
				params.bottomMargin = bottomMargin;
				iabWebView.setLayoutParams(params);
				iabWebView.invalidate();
			}
			endCurrentTask();
		}
	}
	
	
	
	private final class ScrollTopTask implements Runnable {
		@Override
		public void run() {
			if (iabWebView != null) {
				iabWebView.scrollTo(0, 0);
			}
			endCurrentTask();
		}
	}
	
	
	
	private final class ReloadTask implements Runnable {
		@Override
		public void run() {
			if (iabWebView != null) {
				// evaluateJavascript only exists from KitKat on, so older versions run the script
				// through a javascript: URL.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					iabWebView.loadUrl("javascript:window.location.reload(true)");
				} else {
					iabWebView.evaluateJavascript("window.location.reload(true)", null);
				}
			}
			endCurrentTask();
		}
	}
	
	
	
	private final class ForwardTask implements Runnable {
		@Override
		public void run() {
			// Skipped without notice when history has no next entry; the queue still advances.
			if (iabWebView != null && iabWebView.canGoForward()) {
				iabWebView.goForward();
			}
			endCurrentTask();
		}
	}
	
	
	
	private final class BackTask implements Runnable {
		@Override
		public void run() {
			if (iabWebView != null && iabWebView.canGoBack()) {
				iabWebView.goBack();
			}
			endCurrentTask();
		}
	}
	
	
	
	/**
	 * Posted outside the queue after a page from a registered domain finishes. It adds one style
	 * element per document, marked by a window property so repeat runs add nothing, which hides
	 * certain page elements, among them links to the logout path.
	 */
	private final class InjectTask implements Runnable {
		@Override
		public void run() {
			if (iabWebView != null) {
				String js = "if(!window.renlelixIABStyle){var s=window.renlelixIABStyle=document.createElement('style');document.body.appendChild(s);s.innerHTML='div#at4m-mobile-container,.fb-comments,.fb_iframe_widget,a[href=\"" + DOMAIN_LOGOUT_URL_PATH + "\"],[class=\"btn-logout\"]{display: none !important;}';}";
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					iabWebView.loadUrl("javascript:" + js);
				} else {
					iabWebView.evaluateJavascript(js, null);
				}
			}
		}
	}
	
	
	
	private final class OpenTask implements Runnable {
		String url;
		String target;
		CallbackContext callbackContext;
		
		@Override
		public void run() {
			// A missing, empty or "null" target becomes _blank; any target other than _system then
			// loads in the in-app view.
			if (target == null || target.equals("") || target.equals(NULL)) {
				target = BLANK;
			}
			if (url == null || url.equals(NULL)) {
				url = "";
			}
			
			url = url.trim();
			if (url.equals("")) {
				url = "about:blank";
			}
			else if (!(url.startsWith("http") || url.startsWith("file:"))) {
				url = "http://" + url;
			}

			// The external marker outranks the target, so such URLs never load in the in-app view.
			if (SYSTEM.equals(target) || url.contains(RENLELIX_URL_PARAM_LINK_EXTERNAL)) {
				// System browser
				openInSystemBrowser(url);
				callbackContext.success("");
				endCurrentTask();
			}
			else {
				// InAppBrowser
				if (iabWebView != null) {
					// The new page counts as untouched, so in single-page mode its own redirects
					// and links load in place until the user taps.
					hasClickedPage = false;
					// The stub is loaded with the target as base and history URL, so relative
					// resolution and the recorded address match the target before the script moves
					// on. With no view yet, nothing loads but the caller still gets success.
					String loaderHtml = LOADER_HTML_1 + toScriptStringContent(url) + LOADER_HTML_2;
					iabWebView.loadDataWithBaseURL(url, loaderHtml, "text/html", "UTF-8", url);
					iabWebView.requestFocus();
				}
				callbackContext.success("");
				endCurrentTask();
			}
		}
	}
	
	
	
	/**
	 * Hands each download URL to whatever activity handles ACTION_VIEW for it; failures such as no
	 * handler are ignored.
	 */
	private final class IabDownloadListener implements DownloadListener {
		
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			try {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				cordova.getActivity().startActivity(intent);
			} catch (Throwable t) { /* do nothing */ }
		}
		
	}
	
	
	
	/**
	 * Posted outside the queue on every page start.
	 */
	private final class ShowSpinnerTask implements Runnable {
		
		@Override
		public void run() {
			if (iabWebView != null) {
				iabWebView.showSpinner();
			}
		}	
	}
	
	
	
	private final class UpdateBrowserStateTask implements Runnable {
		
		@Override
		public void run() {
			synchronized (SYNC_OBJECT) {
				// Cleared inside the lock before history is read, so a request made during the
				// report posts another one rather than being dropped.
				updateBrowserStateTask = null;
			}
			if (iabWebView != null && iabCallbackContext != null) {
				// Each report sends two events: canback or cannotback, then canforward or
				// cannotforward.
				PluginResult result = new PluginResult(PluginResult.Status.OK, iabWebView.canGoBack() ? "canback" : "cannotback");
				result.setKeepCallback(true);
				iabCallbackContext.sendPluginResult(result);
				result = new PluginResult(PluginResult.Status.OK, iabWebView.canGoForward() ? "canforward" : "cannotforward");
				result.setKeepCallback(true);
				iabCallbackContext.sendPluginResult(result);
			}
		}
	}
	
	
	
	private final class IabWebViewClient extends WebViewClient {
		
		/**
		 * Host Cordova web view, used to reach its plugin manager for HTTP auth.
		 */
		CordovaWebView webView;
		
		IabWebViewClient(CordovaWebView webView) {
			this.webView = webView;
		}
		
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// For http and https, the external marker is checked first, then login, sign-up and
			// settings paths, then logout, then single-page mode; returning true keeps the in-app
			// view from loading the URL.
			if (url.startsWith("http:") || url.startsWith("https:")) {
				if (url.contains(RENLELIX_URL_PARAM_LINK_EXTERNAL)) {
					// System browser
					openInSystemBrowser(url);
					return true;
				}
				String path = extractPathForDomains(url);
				// These pages are never shown in the view; a login event goes to the event channel
				// instead and hasClickedPage is reset.
				if (path.startsWith(DOMAIN_LOGIN_URL_PATH) || path.startsWith(DOMAIN_SIGN_UP_URL_PATH) || path.startsWith(DOMAIN_SETTINGS_URL_PATH)) {
					hasClickedPage = false;
					cordova.getActivity().runOnUiThread(new DomainLoginTask());
					return true;
				}
				if (path.startsWith(DOMAIN_LOGOUT_URL_PATH)) {
					cordova.getActivity().runOnUiThread(new DomainLogoutTask());
					hasClickedPage = false;
					return true;
				}
				// After the first touch on a page, any later http link not caught above leaves for
				// the system browser.
				if (singlePageMode && hasClickedPage) {
					openInSystemBrowser(url);
					return true;
				}
				return false;
			}
			
			try {
				// Other schemes go to outside apps: tel opens the dialer, geo, mailto, market and
				// intent are viewed as they are, and sms is rebuilt below. A start failure is
				// swallowed and the final return false leaves the URL to the web view.
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(url));
					cordova.getActivity().startActivity(intent);
					return true;
				}
				else if (url.startsWith("geo:") || url.startsWith("mailto:") || url.startsWith("market:") || url.startsWith("intent:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					cordova.getActivity().startActivity(intent);
					return true;
				}
				else if (url.startsWith("sms:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					String address = null;
					// The address is the text between "sms:" and any '?', and a query starting
					// with body= becomes the message text; sms:123?body=hi gives address 123 and
					// body hi.
					int parmIndex = url.indexOf('?');
					if (parmIndex == -1) {
						address = url.substring(4);
					}
					else {
						address = url.substring(4, parmIndex);
						Uri uri = Uri.parse(url);
						String query = uri.getQuery();
						if (query != null && query.startsWith("body=")) {
							intent.putExtra("sms_body", query.substring(5));
						}
					}
					intent.setData(Uri.parse("sms:" + address));
					intent.putExtra("address", address);
					intent.setType("vnd.android-dir/mms-sms");
					cordova.getActivity().startActivity(intent);
					return true;
				}
			} catch (Throwable t) { /* do nothing */ }
			
			return false;
		}
		
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Each navigation start reports history state, shows the spinner and sends
			// current:<url>.
			super.onPageStarted(view, url, favicon);
			updateBrowserState();
			cordova.getActivity().runOnUiThread(new ShowSpinnerTask());
			String newloc = "";
			if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:")) {
				newloc = url;
				String path = extractPathForDomains(url);
				// Loading the comment-post path clears hasClickedPage, so links from the resulting
				// page load in place until the next touch.
				if (path.startsWith(DOMAIN_COMMENT_URL_PATH)) {
					hasClickedPage = false;
				}
			}
			else {
				LOG.e(LOG_TAG, "Possible Uncaught/Unknown URI");
				newloc = "http://" + url;
			}
			if (iabCallbackContext != null) {
				PluginResult result = new PluginResult(PluginResult.Status.OK, "current:" + newloc);
				result.setKeepCallback(true);
				iabCallbackContext.sendPluginResult(result);
			}
		}
		
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			updateBrowserState();
			// Cookies are written to persistent storage after each page; CookieSyncManager does
			// the same before Lollipop.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				CookieManager.getInstance().flush();
			}
			else {
				CookieSyncManager.getInstance().sync();
			}
			
			// Style injection applies when the URL starts with any registered domain prefix, the
			// same test extractPathForDomains makes.
			boolean insertStyle = false;
			synchronized (domainList) {
				Iterator<String> iterator = domainList.iterator();
				while (iterator.hasNext()) {
					String domain = iterator.next();
					if (url.startsWith(domain)) {
						insertStyle = true;
						break;
					}
				}
			}
			if (insertStyle) {
				cordova.getActivity().runOnUiThread(new InjectTask());
			}
		}
		
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// An error only refreshes the history report.
			updateBrowserState();
		}
		
		
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// Finds the host plugin manager through a public getPluginManager method or, failing
			// that, a public pluginManager field, so another plugin can answer the auth challenge;
			// if none does, the base WebViewClient handling applies.
			PluginManager pluginManager = null;
			try {
				Method gpm = webView.getClass().getMethod("getPluginManager");
				pluginManager = (PluginManager)gpm.invoke(webView);
			} catch (Throwable t) { }
			if (pluginManager == null) {
				try {
					Field pmf = webView.getClass().getField("pluginManager");
					pluginManager = (PluginManager)pmf.get(webView);
				} catch (Throwable t) { }
			}
			
			if (pluginManager == null || !(pluginManager.onReceivedHttpAuthRequest(webView, new CordovaHttpAuthHandler(handler), host, realm))) {
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}
		}
	}

	
	
	/**
	 * Final step of a hide, run once the animation and any about:blank load are both done.
	 * Destroying removes and destroys the view and finishes the event channel; then the hide
	 * caller is answered, touch is restored and the queue advances.
	 */
	private final class HideEndTask implements Runnable {
		boolean destroy;
		CallbackContext callbackContext;
		
		@Override
		public void run() {
			iabWebView.setVisibility(View.GONE);
			iabWebView.clearAnimation();
			if (destroy) {
				NativeUtils.getParentView().removeView(iabWebView);
				iabWebView.destroy();
				iabWebView = null;
				iabCallbackContext.success("");
				iabCallbackContext = null;
			}
			if (callbackContext != null) {
				callbackContext.success("");
			}
			enableTouch();
			endCurrentTask();
		}
	}
	
	
	
	/**
	 * Set on the view during a destroying hide so that the about:blank load, not the normal
	 * client, signals completion; hideTask is cleared so it reports once.
	 */
	private final class DestroyClient extends WebViewClient {
		HideTask hideTask;
		
		@Override
		public void onPageFinished(WebView view, String url) {
			if (hideTask != null) {
				hideTask.pageFinished = true;
				hideTask.runHideEndTask();
				hideTask = null;
			}
		}
	}
	
	
	
	/**
	 * Runs as the first step of a hide and also listens to its own animation.
	 */
	private final class HideTask implements Runnable, Animation.AnimationListener {

		String animate;
		boolean destroy;
		CallbackContext callbackContext;
		// Hiding completes only once the animation has ended and, when destroying, about:blank has loaded
		boolean animationEnded = false;
		/**
		 * Starts true, so a hide that does not destroy waits only for the animation.
		 */
		boolean pageFinished = true;
		
		@Override
		public void run() {
			// With no view, the event channel and the caller are finished at once.
			if (iabWebView == null) {
				if (iabCallbackContext != null) {
					iabCallbackContext.success("");
					iabCallbackContext = null;
				}
				if (callbackContext != null) {
					callbackContext.success("");
				}
				endCurrentTask();
				return;
			}
			
			// The about:blank load starts before the animation, so both proceed together.
			if (destroy) {
				pageFinished = false;
				DestroyClient destroyClient = new DestroyClient();
				destroyClient.hideTask = this;
				iabWebView.setWebViewClient(destroyClient);
				iabWebView.loadUrl("about:blank");
			}
			// A view that is already gone has nothing to animate, so that condition is met right
			// away.
			if (iabWebView.getVisibility() == View.GONE) {
				disableTouch();
				animationEnded = true;
				runHideEndTask();
			}
			else {
				// toleft and toright slide the view out by its own width in 200 ms; any other
				// value fades it in 1 ms. setFillAfter holds the final frame until HideEndTask
				// sets the view to GONE.
				switch (animate) {
				case "toleft":
					TranslateAnimation translateAnimation = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, -1.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f);
					translateAnimation.setFillAfter(true);
					translateAnimation.setDuration(200);
					translateAnimation.setAnimationListener(this);
					iabWebView.startAnimation(translateAnimation);
					break;
				case "toright":
					translateAnimation = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 1.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f);
					translateAnimation.setFillAfter(true);
					translateAnimation.setDuration(200);
					translateAnimation.setAnimationListener(this);
					iabWebView.startAnimation(translateAnimation);
					break;
				default:
					AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
					alphaAnimation.setFillAfter(true);
					alphaAnimation.setDuration(1);
					alphaAnimation.setAnimationListener(this);
					iabWebView.startAnimation(alphaAnimation);
					break;
				}
				// Touch stays blocked during the animation; HideEndTask removes the overlay.
				disableTouch();
			}
		}

		
		@Override
		public void onAnimationStart(Animation animation) { }	

		
		@Override
		public void onAnimationEnd(Animation animation) {
			animationEnded = true;
			runHideEndTask();
		}

		
		@Override
		public void onAnimationRepeat(Animation animation) { }
		
		
		/**
		 * Called from both completion paths and posts HideEndTask only when both flags are set, so
		 * whichever event comes second triggers it.
		 */
		private void runHideEndTask() {
			if (animationEnded && pageFinished) {
				HideEndTask hideEndTask = new HideEndTask();
				hideEndTask.destroy = destroy;
				hideEndTask.callbackContext = callbackContext;
				cordova.getActivity().runOnUiThread(hideEndTask);
			}
		}
	}

	
	
	private final class ShowEndTask implements Runnable {
		
		CallbackContext callbackContext;
		
		@Override
		public void run() {
			// Any previous channel is finished before the new caller's callback takes its place,
			// so one JavaScript listener receives events at a time.
			if (iabCallbackContext != null) {
				iabCallbackContext.success("");
			}
			iabCallbackContext = callbackContext;
			// shown is sent with keepCallback so later events can follow on the same callback.
			PluginResult result = new PluginResult(PluginResult.Status.OK, "shown");
			result.setKeepCallback(true);
			iabCallbackContext.sendPluginResult(result);
			enableTouch();
			endCurrentTask();
		}
	}
	
	
	
	private final class ShowTask implements Runnable, Animation.AnimationListener {

		String animate;
		int topMargin;
		int bottomMargin;
		CallbackContext callbackContext;
		
		@Override
		public void run() {
			RelativeLayout parent = NativeUtils.getParentView();
			
			// The first show builds and configures the view; later shows detach the existing one
			// so it can be re-added with new margins and animation.
			if (iabWebView == null) {
				iabWebView = new InAppWebView(cordova.getActivity());
				iabWebView.setBackground(null);
				iabWebView.setBackgroundColor(Color.WHITE);
				iabWebView.setWebChromeClient(new InAppChromeClient(webView));
				iabWebView.setWebViewClient(new IabWebViewClient(webView));
				iabWebView.setOnTouchListener(new IabOnTouchListener(cordova.getActivity()));
				iabWebView.setHorizontalScrollBarEnabled(false);
				iabWebView.setDownloadListener(new IabDownloadListener());
				WebSettings settings = iabWebView.getSettings();
				// Mixed content is refused, and media may play without a user gesture.
				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
				}
				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
					settings.setMediaPlaybackRequiresUserGesture(false);
				}
				// Host preferences apply first: OverrideUserAgent replaces the string,
				// AppendUserAgent is added with no separator, and the marker token goes on last.
				String overrideUserAgent = preferences.getString("OverrideUserAgent", null);
				String appendUserAgent = preferences.getString("AppendUserAgent", null);
				if (overrideUserAgent != null) {
					settings.setUserAgentString(overrideUserAgent);
				}
				if (appendUserAgent != null) {
					settings.setUserAgentString(settings.getUserAgentString() + appendUserAgent);
				}
				appendRenleLixUserAgent(settings);
				settings.setJavaScriptEnabled(true);
				settings.setJavaScriptCanOpenWindowsAutomatically(true);
				settings.setBuiltInZoomControls(false);
				settings.setPluginState(android.webkit.WebSettings.PluginState.ON);
				// A launch intent extra can turn storage off; when on, the database lives in a
				// private app directory.
				Bundle inAppBrowserIntentExtras = cordova.getActivity().getIntent().getExtras();
				boolean useStorage = true;
				if (inAppBrowserIntentExtras != null) {
					useStorage = inAppBrowserIntentExtras.getBoolean("InAppBrowserStorageEnabled", true);
				}
				if (useStorage) {
					String databasePath = cordova.getActivity().getApplicationContext().getDir("inAppBrowserDB", Context.MODE_PRIVATE).getPath();
					settings.setDatabasePath(databasePath);
					settings.setDatabaseEnabled(true);
				}
				settings.setDomStorageEnabled(true);
				// Session cookies are cleared each time a view is built while persistent ones
				// stay; third-party cookies are then allowed for this view.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					CookieManager.getInstance().removeSessionCookies(null);
				}
				else {
					CookieManager.getInstance().removeSessionCookie();
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					CookieManager.getInstance().setAcceptThirdPartyCookies(iabWebView, true);
				}
				settings.setLoadWithOverviewMode(true);
				settings.setUseWideViewPort(true);
			}
			else {
				parent.removeView(iabWebView);
			}
			
			DisplayMetrics metrics = cordova.getActivity().getResources().getDisplayMetrics();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			// dp margins become px here, as in SetMarginsTask.
			params.topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, topMargin, metrics);
			params.bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottomMargin, metrics);
			iabWebView.setLayoutParams(params);
			
			// hidden attaches the view as GONE, still blocks touch, and completes the show at once
			// without animating.
			if (animate.equals("hidden")) {
				iabWebView.setVisibility(View.GONE);
				parent.addView(iabWebView, -1);
				disableTouch();
				runShowEndTask();
			}
			else {
				iabWebView.setVisibility(View.VISIBLE);
				// fromright and fromleft slide in by the view's width in 200 ms; any other value
				// fades in over 1 ms. Each finishes in onAnimationEnd.
				switch (animate) {
				case "fromright":
					TranslateAnimation translateAnimation = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 1.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f);
					translateAnimation.setFillAfter(true);
					translateAnimation.setDuration(200);
					translateAnimation.setAnimationListener(this);
					iabWebView.startAnimation(translateAnimation);
					break;
				case "fromleft":
					translateAnimation = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, -1.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f);
					translateAnimation.setFillAfter(true);
					translateAnimation.setDuration(200);
					translateAnimation.setAnimationListener(this);
					iabWebView.startAnimation(translateAnimation);
					break;
				default:
					AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
					alphaAnimation.setFillAfter(true);
					alphaAnimation.setDuration(1);
					alphaAnimation.setAnimationListener(this);
					iabWebView.startAnimation(alphaAnimation);
					break;
				}
				// The view is appended after existing children, drawing above them, and touch
				// stays blocked until ShowEndTask runs.
				parent.addView(iabWebView, -1);
				disableTouch();
			}
		}

		
		@Override
		public void onAnimationStart(Animation animation) { }
		

		@Override
		public void onAnimationEnd(Animation animation) {
			runShowEndTask();
		}

		
		@Override
		public void onAnimationRepeat(Animation animation) { }
		
		
		private void runShowEndTask() {
			ShowEndTask showEndTask = new ShowEndTask();
			showEndTask.callbackContext = callbackContext;
			cordova.getActivity().runOnUiThread(showEndTask);
		}
	}
}
