/*
 * Stand-in for Google Mobile Ads' PublisherAdView, which is not available here (no ad server can
 * be reached): a view of the ad size showing a plain placeholder with the word "Ad". Loading
 * always succeeds once a size and ad unit are set, and is reported on the main thread a moment
 * later, as an ad server's answer would be.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends TextView {
    /** Error code for a request made before the size or ad unit was set. */
    private static final int ERROR_CODE_INVALID_REQUEST = 1;
    /** How long the ad server takes to answer. */
    private static final long LOAD_TIME_MS = 300;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public PublisherAdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
        setTextColor(Color.rgb(0x33, 0x33, 0x33));
    }

    /** Uses the first size; the view is sized to it in dp. */
    public void setAdSizes(AdSize... adSizes) {
        // Empty sizes leave the size null here, where Google Mobile Ads throws.
        adSize = adSizes.length > 0 ? adSizes[0] : null;
        if (adSize != null) {
            setWidth(dpToPixels(adSize.getWidth()));
            setHeight(dpToPixels(adSize.getHeight()));
        }
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        // A missing size or ad unit is reported as a failed load here; Google Mobile Ads throws
        // IllegalStateException.
        final boolean valid = adSize != null && adUnitId != null && !adUnitId.isEmpty();
        mainHandler.postDelayed(() -> {
            AdListener listener = adListener;
            if (listener == null) {
                return;
            }
            if (valid) {
                listener.onAdLoaded();
            } else {
                listener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
            }
        }, LOAD_TIME_MS);
    }

    /** The placeholder has no refresh or media to stop. */
    public void pause() {
    }

    public void resume() {
    }

    /** Drops the listener and any pending load report. */
    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        adListener = null;
    }

    private int dpToPixels(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
