// Stand-in for ExoPlayer 2.8's ExoPlayerFactory, which is not available here: builds the
// MediaPlayer-backed SimpleExoPlayer; track selection and load control are left to MediaPlayer.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory,
            DefaultTrackSelector trackSelector, DefaultLoadControl loadControl) {
        return new SimpleExoPlayer(renderersFactory.context);
    }
}
