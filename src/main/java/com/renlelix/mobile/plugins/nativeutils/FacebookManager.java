/*
 * Bridges Cordova plugin calls to the Facebook Android SDK for login, logout, login-status
 * reporting and Graph API requests. initialize must run first, because it creates the callback
 * manager and registers FbLoginCallback with the shared LoginManager. onActivityResult must then
 * forward the login activity's result so that callback fires. fbLogin and fbGraphApi each store
 * their CallbackContext in a field and send a kept NO_RESULT; the matching inner callback later
 * sends the final success or error and clears the field. Only one pending login and one pending
 * graph request are tracked, so a new call replaces the stored context.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public final class FacebookManager {

	private static final String FB_PUBLISH_PERMISSION_PREFIX = "publish";
	private static final String FB_MANAGE_PERMISSION_PREFIX = "manage";
	/**
	 * Permissions counted as publish even though they lack the publish or manage prefix; consulted
	 * only by isPublishPermission.
	 */
	private static final Set<String> FB_OTHER_PUBLISH_PERMISSIONS = new HashSet<String>() {{
		add("ads_management");
		add("create_event");
		add("rsvp_event");
	}};

	private CallbackManager fbCallbackManager = null;
	private CallbackContext fbLoginContext = null;
	private CallbackContext fbGraphContext = null;

	private CordovaPlugin nativeUtils;
	private CordovaInterface cordova;

	/**
	 * Must be called before fbLogin, since the login callback is registered only here; calling it
	 * again replaces fbCallbackManager.
	 */
	public void initialize (CordovaInterface cordova, CordovaPlugin nativeUtils) {
		this.cordova = cordova;
		this.nativeUtils = nativeUtils;

		this.fbCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(fbCallbackManager, new FbLoginCallback());
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Forward the activity result to the callback manager
		if (fbCallbackManager != null) {
			// Without this forwarding FbLoginCallback never fires, and the JS side keeps waiting
			// on the kept login callback.
			fbCallbackManager.onActivityResult(requestCode, resultCode, intent);
		}
	}

	public void fbLogin(JSONArray args, CallbackContext callbackContext) {

		// Login with provided permissions, asynchronously
		// Check permissions
		ArrayList<String> permissions = new ArrayList<>(args.length());
		// Any unreadable argument clears the whole list, so the call fails with the "No
		// permissions" error instead of logging in with a partial set.
		try {
			for (int i = 0; i < args.length(); i++) {
				permissions.add(args.getString(i));
			}
		} catch (Throwable e) {
			permissions.clear();
		}
		if (permissions.size() <= 0) {
			callbackContext.error("No permissions specified at login.");
			return;
		}

		// Keep the callback
		fbLoginContext = callbackContext;

		// Prepare a keep-callback for asynchronous operation before fb popups appear
		PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
		// Keeping the callback lets the later result from FbLoginCallback reach the same JS
		// callback.
		pr.setKeepCallback(true);
		fbLoginContext.sendPluginResult(pr);

		// Check permission types
		boolean publishPermissions = false;
		boolean readPermissions = false;
		// Each permission is classified, and the loop stops once both kinds are seen; for example,
		// ["email", "publish_actions"] marks read, then publish, then breaks.
		for (String permission : permissions) {
			if (isPublishPermission(permission)) {
				publishPermissions = true;
			} else {
				readPermissions = true;
			}
			if (publishPermissions && readPermissions) {
				break;
			}
		}

		// Mixed read and publish permissions are rejected
		if (publishPermissions && readPermissions) {
			callbackContext.error("Your app can't ask for both read and write permissions.");
			return;
		}

		// Set the activity result callback class
		cordova.setActivityResultCallback(this.nativeUtils);

		// Log out any previous account
		AccessToken.setCurrentAccessToken(null);

		// Start login process, regardless of success or failure everything will be forwarded to callback
		if (publishPermissions) {
			LoginManager.getInstance().logInWithPublishPermissions(cordova.getActivity(), permissions);
		} else {
			LoginManager.getInstance().logInWithReadPermissions(cordova.getActivity(), permissions);
		}
	}

	/**
	 * This method returns immediately
	 * @return JSONObject
     */
	private JSONObject getFBLoginStatus() {
		// Returns login status in Facebook JS SDK compatible json, immediately with cached status

		long expiresIn = 0;
		String response;
		AccessToken currentToken = AccessToken.getCurrentAccessToken();
		if (currentToken != null) {
			Date today = new Date();
			// Seconds left until expiry, clamped at 0; for example, an expiry 3,600,500 ms ahead
			// gives 3600, and a past expiry gives 0.
			long expiresTimeInterval = (currentToken.getExpires().getTime()-today.getTime()) / 1000;
			expiresIn = (expiresTimeInterval > 0) ? expiresTimeInterval : 0;
			response = "{\"status\": \"connected\"," +
					"\"authResponse\": {" +
					"\"accessToken\": \"" + currentToken.getToken() + "\"," +
					"\"expiresIn\": \"" + expiresIn + "\"," +
					"\"session_key\": " + true + "," +
					"\"sig\": \"...\"," +
					"\"userID\": \"" + currentToken.getUserId() + "\"" +
					"}}";
		} else {
			response = "{\"status\": \"unknown\"}";
		}

		JSONObject object;
		// If the concatenated text does not parse, an empty JSONObject is returned instead of
		// throwing.
		try {
			object = new JSONObject(response);
		} catch (Throwable e) {
			object = new JSONObject();
		}

		return object;
	}

	public void logout() {
		AccessToken.setCurrentAccessToken(null);
		LoginManager.getInstance().logOut();
	}

	/**
	 * args[0] is the graph path with an optional query string; args[1] is an optional array of
	 * permissions the current token must hold.
	 */
	public void fbGraphApi(JSONArray args, CallbackContext callbackContext) {

		// Get current token
		final AccessToken currentToken = AccessToken.getCurrentAccessToken();
		if (currentToken == null) {
			callbackContext.error("Not logged in to Facebook.");
			return;
		}

		// Check permissions
		try {
			// A missing or malformed permissions array is ignored and the request proceeds, but
			// any listed permission absent from the token fails the call at once.
			JSONArray arr = args.getJSONArray(1);
			for (int i = 0; i < arr.length(); i++) {
				if (!currentToken.getPermissions().contains(arr.getString(i))) {
					callbackContext.error("Permissions not granted.");
					return;
				}
			}
		} catch (Throwable e) {
			// Ignore
		}

		// Check graph path for parameters
		String graphPath = null;
		Bundle parameters = new Bundle();
		try {
			// For example, "me/friends?fields=name&limit=5" gives path "me/friends" and parameters
			// fields=name and limit=5; a part with no "=" maps its key to "", and only the text
			// between the first and second "=" becomes the value.
			String[] fullGraphParts = args.getString(0).split("\\?");
			graphPath = fullGraphParts[0];
			String[] queryParts = null;
			if (fullGraphParts.length > 1) {
				queryParts = fullGraphParts[1].split("&");
			}
			if (queryParts != null) {
				for (String queryPart : queryParts) {
					String[] keyValue = queryPart.split("=");
					String key = keyValue[0];
					String value = (keyValue.length > 1) ? keyValue[1] : "";
					parameters.putString(key, value);
				}
			}
		} catch (Throwable e) {
			// Ignore
		}

		// Keep the callback
		fbGraphContext = callbackContext;

		// Prepare a keep-callback for asynchronous operation
		PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
		pr.setKeepCallback(true);
		fbGraphContext.sendPluginResult(pr);

		// Prepare graph request
		GraphRequest request = GraphRequest.newGraphPathRequest(currentToken, graphPath, new FbGraphCallback());
		request.setParameters(parameters);
		// The response arrives in FbGraphCallback, which answers whatever context fbGraphContext
		// holds at that moment.
		request.executeAsync();
	}

	// Private methods

	private boolean isPublishPermission(String permission) {
		// Matches prefixes such as "publish_actions" or "manage_pages", or an entry of the fixed
		// set; null is treated as a read permission.
		return permission != null && (
				permission.startsWith(FB_PUBLISH_PERMISSION_PREFIX) ||
				permission.startsWith(FB_MANAGE_PERMISSION_PREFIX) ||
				FB_OTHER_PUBLISH_PERMISSIONS.contains(permission)
		);
	}

	/**
	 * Returns the first non-null of user message, user title and recovery message, or null when
	 * the error or all three are null.
	 */
	private String getFbErrorString(FacebookRequestError error) {
		String errorStr = null;
		if (error != null) {
			errorStr = error.getErrorUserMessage();
			if (errorStr == null) {
				errorStr = error.getErrorUserTitle();
			}
			if (errorStr == null) {
				errorStr = error.getErrorRecoveryMessage();
			}
		}
		return errorStr;
	}

	// Private classes

	private final class FbLoginCallback implements FacebookCallback<LoginResult> {
		@Override
		public void onSuccess(LoginResult loginResult) {
			// The null check skips callbacks that arrive when no login is pending, such as one
			// already answered.
			if (fbLoginContext != null) {
				// A success that leaves no current token is reported as a cancellation.
				if (AccessToken.getCurrentAccessToken() != null) {
					fbLoginContext.success(getFBLoginStatus());
				} else {
					fbLoginContext.error("Login cancelled.");
				}
				// Clearing the field ensures each stored login context receives exactly one final
				// result.
				fbLoginContext = null;
			}
		}

		@Override
		public void onCancel() {
			if (fbLoginContext != null) {
				fbLoginContext.error("Login cancelled.");
				fbLoginContext = null;
			}
		}

		@Override
		public void onError(FacebookException exception) {
			if (fbLoginContext != null) {
				String errorStr = null;
				if (exception != null) {
					errorStr = exception.getMessage();
				}
				fbLoginContext.error(errorStr != null ? errorStr : "Unknown error.");
				fbLoginContext = null;
			}
		}
	}

	private final class FbGraphCallback implements GraphRequest.Callback {
		public void onCompleted(GraphResponse response) {
			if (fbGraphContext != null) {
				if (response.getError() != null) {
					String errorStr = getFbErrorString(response.getError());
					fbGraphContext.error(errorStr != null ? errorStr : "Unknown error.");
				} else {
					// An array is preferred over an object; when the response has neither, an
					// empty string is sent.
					JSONArray jsonArr = response.getJSONArray();
					JSONObject jsonObj = response.getJSONObject();
					if (jsonArr != null) {
						fbGraphContext.success(jsonArr);
					} else if (jsonObj != null) {
						fbGraphContext.success(jsonObj);
					} else {
						fbGraphContext.success("");
					}
				}
				fbGraphContext = null;
			}
		}
	}
}
