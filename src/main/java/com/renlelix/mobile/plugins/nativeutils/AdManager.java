/*
 * Manages one bottom-anchored ad banner over a Cordova layout, with a black backing strip behind
 * it. Public calls and ad SDK callbacks each become an AdTask posted to the activity's UI thread,
 * so all state changes happen there. loadBanner creates the views once and requests an ad, and the
 * listener then settles the pending load callback through setVisibleBanner or onErrorBanner.
 * showBannerAd and hideBannerAd only set the wanted visibility, and the banner appears only once
 * it is both wanted and loaded. initialize and pluginInitialize must run before the other calls,
 * since tasks and loads read the references they set.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.lang.ref.WeakReference;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public final class AdManager extends AdListener {
	private static final int PARENT_VIEW_POSITION_1 = 1;
	private static final int PARENT_VIEW_POSITION_2 = 2;
	private static final int TOOLBAR_HEIGHT = 50;
	/**
	 * Held weakly: if the Cordova interface is gone, tasks are dropped, and if it or the layout is
	 * gone, loads fail.
	 */
	private WeakReference<CordovaInterface> cordovaRef;
	private WeakReference<RelativeLayout> parentViewRef;
	private View bannerBackground;
	private PublisherAdView bannerView;
	private float bannerHeight;
	/**
	 * True from a load request until the SDK reports loaded or failed; while it is set the banner
	 * stays hidden and repeated loads return at once.
	 */
	private boolean loadingBanner;
	private boolean visibleBanner;
	/**
	 * Callback of the load in progress, answered once by setVisibleBanner or onErrorBanner and
	 * then cleared.
	 */
	private CallbackContext bannerCallbackContext;

	public void initialize(CordovaInterface cordova) {
		cordovaRef = new WeakReference<CordovaInterface>(cordova);

		bannerBackground = null;
		bannerView = null;
		loadingBanner = false;
		visibleBanner = false;
		bannerCallbackContext = null;
	}

	protected void pluginInitialize(RelativeLayout parentView) {
		parentViewRef = new WeakReference<RelativeLayout>(parentView);
	}

	public void loadBannerAd(JSONArray args, CallbackContext callbackContext) throws JSONException {
		new AdTask().startTask(AdTask.TYPE_LOAD_BANNER, args, callbackContext);
	}

	public void showBannerAd(JSONArray args, CallbackContext callbackContext) throws JSONException {
		new AdTask().startTask(AdTask.TYPE_SHOW_BANNER, null, null);
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}

	public void hideBannerAd(JSONArray args, CallbackContext callbackContext) throws JSONException {
		new AdTask().startTask(AdTask.TYPE_HIDE_BANNER, null, null);
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}

	public void onAppPause() {
		if (bannerView != null) {
			bannerView.pause();
		}
	}

	public void onAppResume() {
		if (bannerView != null) {
			bannerView.resume();
		}
	}

	public void onDestroy() {
		if (bannerView != null) {
			RelativeLayout activityLayout = parentViewRef.get();
			if (activityLayout != null) {
				activityLayout.removeView(bannerView);
			}
			bannerView.destroy();
			bannerView = null;
		}
	}

	private void loadBanner(JSONArray args, CallbackContext callbackContext) throws JSONException {
		// A second load during an active one sends no new request; it replies OK with the height
		// straight away, and the first callback stays pending.
		if (loadingBanner) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, (int) bannerHeight));
			return;
		}

		// Views are built only on the first load; later loads reuse them with a fresh request and
		// ignore the unit id and size in args.
		if (bannerView == null) {
			String adUnitId = args.getString(0).trim();

			int width = args.optInt(1, 0);
			int height = args.optInt(2, 0);

			// args[0] is the ad unit id, and args[1] and args[2] are the width and height in dp; a
			// blank id or a missing or non-positive size is rejected.
			if (adUnitId.isEmpty() || width <= 0 || height <= 0) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
				return;
			}

			CordovaInterface cordova = cordovaRef.get();
			RelativeLayout parentView = parentViewRef.get();

			if (cordova == null || parentView == null) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
				return;
			}

			AdSize adSize = new AdSize(width, height);
			bannerHeight = adSize.getHeight();

			bannerBackground = new View(cordova.getActivity());
			bannerBackground.setBackgroundColor(Color.BLACK);
			bannerBackground.setVisibility(View.GONE);
			DisplayMetrics metrics = cordova.getActivity().getResources().getDisplayMetrics();

			// Converts dp to pixels; e.g. a 50 dp banner on a density 2.0 screen gives a 100 px
			// strip raised 100 px above the bottom for the toolbar.
			int backgroundPixelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bannerHeight, metrics);
			int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TOOLBAR_HEIGHT, metrics);

			RelativeLayout.LayoutParams backgroundLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, backgroundPixelHeight);
			backgroundLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			backgroundLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			backgroundLayoutParams.bottomMargin = bottomMargin;

			bannerBackground.setLayoutParams(backgroundLayoutParams);
			// Consumes touches on the strip so taps around the ad do not reach views beneath it.
			bannerBackground.setOnTouchListener(new IgnoreTouch());
			// Index 1 for the strip and index 2 for the ad keep the strip under the ad; addView
			// throws if the layout has fewer children than the index, and AdTask turns that into
			// an error.
			parentView.addView(bannerBackground, PARENT_VIEW_POSITION_1);

			bannerView = new PublisherAdView(cordova.getActivity());
			bannerView.setAdSizes(adSize);
			bannerView.setAdUnitId(adUnitId);
			bannerView.setVisibility(View.GONE);
			bannerView.setAdListener(new PublisherAdListener());

			RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			adLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			adLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			adLayoutParams.bottomMargin = bottomMargin;

			bannerView.setLayoutParams(adLayoutParams);
			parentView.addView(bannerView, PARENT_VIEW_POSITION_2);
		}

		PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
		bannerView.loadAd(adRequest);
		// The callback is kept and answered only when the SDK reports back.
		loadingBanner = true;
		bannerCallbackContext = callbackContext;
	}

	private void showBanner() {
		visibleBanner = true;
		updateBannerVisibility();
	}

	private void hideBanner() {
		visibleBanner = false;
		updateBannerVisibility();
	}

	private void updateBannerVisibility() {
		if (bannerView != null) {
			RelativeLayout parentView = null;
			if (visibleBanner) {
				// While a load is pending, showing is deferred; setVisibleBanner calls this again
				// when the ad arrives.
				if (!loadingBanner) {
					bannerBackground.setVisibility(View.VISIBLE);
					bannerView.setVisibility(View.VISIBLE);
					parentView = parentViewRef.get();
				}
			} else {
				bannerView.setVisibility(View.GONE);
				bannerBackground.setVisibility(View.GONE);
				parentView = parentViewRef.get();
			}
			if (parentView != null) {
				parentView.requestLayout();
			}
		}
	}

	private void setVisibleBanner() {
		// Clearing the flag first lets updateBannerVisibility reveal the banner if showBannerAd
		// came earlier.
		loadingBanner = false;
		updateBannerVisibility();
		if (bannerCallbackContext != null) {
			bannerCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, (int) bannerHeight));
			bannerCallbackContext = null;
		}
	}

	private void onErrorBanner() {
		// The views are kept, so a later loadBannerAd retries with them.
		loadingBanner = false;
		if (bannerCallbackContext != null) {
			bannerCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
			bannerCallbackContext = null;
		}
	}

	private final class PublisherAdListener extends AdListener {
		@Override
		public void onAdLoaded() {
			new AdTask().startTask(AdTask.TYPE_SET_VISIBLE_BANNER, null, null);
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			new AdTask().startTask(AdTask.TYPE_ON_ERROR_BANNER, null, null);
			Log.e("Ads", "onAdFailedToLoad " + errorCode);
		}

		@Override
		public void onAdOpened() {}

		@Override
		public void onAdLeftApplication() {}

		@Override
		public void onAdClosed() {}
	}

	private final class AdTask implements Runnable {
		static final int TYPE_LOAD_BANNER = 1;
		static final int TYPE_SHOW_BANNER = 2;
		static final int TYPE_HIDE_BANNER = 3;
		static final int TYPE_SET_VISIBLE_BANNER = 4;
		static final int TYPE_ON_ERROR_BANNER = 5;

		JSONArray args;
		CallbackContext callbackContext;
		int type;

		void startTask(int type, JSONArray args, CallbackContext callbackContext) {
			this.type = type;
			this.args = args;
			this.callbackContext = callbackContext;
			CordovaInterface cordova = cordovaRef.get();
			if (cordova != null) {
				cordova.getActivity().runOnUiThread(this);
			}
		}

		@Override
		public void run() {
			try {
				switch (type) {
					case TYPE_LOAD_BANNER: loadBanner(args, callbackContext); break;
					case TYPE_SHOW_BANNER: showBanner(); break;
					case TYPE_HIDE_BANNER: hideBanner(); break;
					case TYPE_SET_VISIBLE_BANNER: setVisibleBanner(); break;
					case TYPE_ON_ERROR_BANNER: onErrorBanner(); break;
				}
			} catch (Throwable e) {
				// Failures from any task land here; only loads carry a callback, so for other task
				// types the error is only logged.
				Log.e("Ads", "onAdFailedToLoad " + e.getMessage());
				if (callbackContext != null) {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
				}
			}
		}
	}

	private static final class IgnoreTouch implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	}
}
