// Stand-in for ExoPlayer 2.8's DefaultHttpDataSourceFactory, which is not available here: it keeps
// its arguments; its user agent is the header that MediaPlayer sends with its requests.
package com.google.android.exoplayer2.upstream;

import java.util.Collections;
import java.util.Map;

public final class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {
    private final String userAgent;
    private final TransferListener<? super DataSource> listener;

    public DefaultHttpDataSourceFactory(String userAgent, TransferListener<? super DataSource> listener) {
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return userAgent != null ? Collections.singletonMap("User-Agent", userAgent) : Collections.emptyMap();
    }
}
