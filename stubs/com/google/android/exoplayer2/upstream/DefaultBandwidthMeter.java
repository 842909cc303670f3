// Stand-in for ExoPlayer 2.8's DefaultBandwidthMeter, which is not available here: it keeps its
// arguments; MediaPlayer does the fetching, so there are no transfers to measure.
package com.google.android.exoplayer2.upstream;

import android.os.Handler;

public final class DefaultBandwidthMeter implements TransferListener<Object> {
    /** Would receive bandwidth samples; there are none. */
    public interface EventListener {
    }

    private final Handler eventHandler;
    private final EventListener eventListener;

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }
}
