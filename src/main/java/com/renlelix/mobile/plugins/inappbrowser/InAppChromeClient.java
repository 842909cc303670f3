package com.renlelix.mobile.plugins.inappbrowser;

import android.webkit.WebChromeClient;

import org.apache.cordova.CordovaWebView;

/**
 * Chrome client of the in-app web view. It keeps the Cordova web view that opened the browser and
 * leaves every browser event to the platform's default handling.
 */
final class InAppChromeClient extends WebChromeClient {

	private final CordovaWebView webView;

	/**
	 * Package-private: only classes of the in-app browser plugin create it.
	 */
	InAppChromeClient(CordovaWebView webView) {
		this.webView = webView;
	}
}
