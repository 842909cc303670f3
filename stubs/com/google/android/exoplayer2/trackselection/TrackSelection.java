// Stand-in for ExoPlayer 2.8's TrackSelection, which is not available here: only the factory type;
// MediaPlayer picks the tracks itself.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
    interface Factory {
    }
}
