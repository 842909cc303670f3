// Stand-in for ExoPlayer 2.8's MediaSource, which is not available here: a source only names what
// the player opens with the platform MediaPlayer, which does the fetching: the URI, and the request
// headers (the user agent) of the data source factory it was built with.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.util.Collections;
import java.util.Map;

public abstract class MediaSource {
    private final Uri uri;
    private final Map<String, String> requestHeaders;

    protected MediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.requestHeaders = dataSourceFactory != null
                ? dataSourceFactory.getRequestHeaders() : Collections.emptyMap();
    }

    public Uri getUri() {
        return uri;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }
}
