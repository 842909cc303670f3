/*
 * Stand-in for Google Mobile Ads' AdListener, which is not available here (no ad server can be
 * reached): receives the events of an ad view; every method does nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
