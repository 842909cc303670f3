/*
 * Bridges JavaScript calls from a Cordova web view to Firebase Analytics. initialize fetches the
 * FirebaseAnalytics instance for the host activity. execute wraps each action in a UIThreadTask,
 * posts it to the UI thread and returns at once, so the JavaScript side waits for the callback.
 * executeOnUIThread picks the branch by action name and answers the callback, and any exception
 * thrown there becomes an error with an empty message.
 */
package com.renlelix.mobile.plugins.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RenleLixAnalytics extends CordovaPlugin {
	public static final String INITIALIZE_FIREBASE = "initializeFirebase";
	public static final String LOG_EVENT_WITH_FIREBASE = "logEventWithFirebase";

	public static final String START_KRUX_TRACKER_WITH_ID = "startKruxTrackerWithId";
	public static final String TRACK_PAGE_VIEW_WITH_KRUX = "trackPageViewWithKrux";
	public static final String FIRE_EVENT_WITH_KRUX = "fireEventWithKrux";

	private FirebaseAnalytics firebaseAnalytics;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		firebaseAnalytics = FirebaseAnalytics.getInstance(cordova.getActivity());
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		UIThreadTask task = new UIThreadTask();
		task.action = action;
		task.args = args;
		task.callbackContext = callbackContext;
		cordova.getActivity().runOnUiThread(task);
		return true;
	}

	private void executeOnUIThread(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		switch (action) {
			case INITIALIZE_FIREBASE:
				// The Firebase instance was already obtained in initialize, so this action only
				// confirms.
				callbackContext.success("");
				break;
			case LOG_EVENT_WITH_FIREBASE:
				if (firebaseAnalytics != null) {
					Bundle bundle = new Bundle();
					// args[1] is an optional object of event parameters, and each value is stored
					// as a string, so {"level": 3} becomes "3" in the bundle. If args[0], the
					// event name, is missing, getString throws and the task reports an error.
					JSONObject jsonObject = args.optJSONObject(1);
					if (jsonObject != null) {
						Iterator<String> it = jsonObject.keys();
						while (it.hasNext()) {
							String key = it.next();
							bundle.putString(key, jsonObject.getString(key));
						}
					}
					firebaseAnalytics.logEvent(args.getString(0), bundle);
				}
				callbackContext.success("");
				break;

			case START_KRUX_TRACKER_WITH_ID:
				callbackContext.success("Krux task: initialize");
				break;
			case TRACK_PAGE_VIEW_WITH_KRUX:
				callbackContext.success("Krux task: trackPageView");
				break;
			case FIRE_EVENT_WITH_KRUX:
				callbackContext.success("Krux task: fireEvent");
				break;
			default:
				callbackContext.error("");
				break;
		}
	}

	final class UIThreadTask implements Runnable {
		CallbackContext callbackContext;
		String action;
		JSONArray args;

		@Override
		public void run() {
			try {
				executeOnUIThread(action, args, callbackContext);
			} catch (Throwable e) {
				callbackContext.error("");
			}
		}
	}
}
