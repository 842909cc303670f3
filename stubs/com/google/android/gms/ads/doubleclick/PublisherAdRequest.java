/*
 * Stand-in for Google Mobile Ads' PublisherAdRequest, which is not available here: a request for
 * one ad; the project sets no targeting on it.
 */
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

    private PublisherAdRequest() {
    }

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
