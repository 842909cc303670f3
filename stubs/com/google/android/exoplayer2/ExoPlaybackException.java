// Stand-in for ExoPlayer 2.8's ExoPlaybackException, which is not available here: the error that
// SimpleExoPlayer reports when the platform MediaPlayer cannot open or play the media.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    ExoPlaybackException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
