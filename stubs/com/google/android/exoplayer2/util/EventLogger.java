// Stand-in for ExoPlayer 2.8's EventLogger, which is not available here: it keeps its track
// selector and takes the player's and the sources' events without logging them.
package com.google.android.exoplayer2.util;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public class EventLogger implements Player.EventListener, MediaSourceEventListener {
    private final DefaultTrackSelector trackSelector;

    public EventLogger(DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }
}
