// Stand-in for ExoPlayer 2.8's DataSource, which is not available here: only the factory type.
// MediaPlayer does the fetching, so a factory only tells the request headers it would send.
package com.google.android.exoplayer2.upstream;

import java.util.Collections;
import java.util.Map;

public interface DataSource {
    interface Factory {
        /** Stand-in only: the headers that MediaPlayer is asked to send with its requests. */
        default Map<String, String> getRequestHeaders() {
            return Collections.emptyMap();
        }
    }
}
