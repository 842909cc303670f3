// Stand-in for ExoPlayer 2.8's Player, which is not available here: the playback states and the
// listener that SimpleExoPlayer reports them to.
package com.google.android.exoplayer2;

public interface Player {
    /** No media is open: before prepare, after an error and after release. */
    int STATE_IDLE = 1;
    /** The media is being opened and cannot play yet. */
    int STATE_BUFFERING = 2;
    /** The media can play; it plays while playWhenReady is set. */
    int STATE_READY = 3;
    /** The media has played to its end. */
    int STATE_ENDED = 4;

    /** Receives the player's events on the thread that created the player. */
    interface EventListener {
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onPositionDiscontinuity(int reason) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }
    }

    /** A listener that ignores every event it does not override. */
    abstract class DefaultEventListener implements EventListener {
    }
}
