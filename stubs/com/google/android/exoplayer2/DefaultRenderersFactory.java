// Stand-in for ExoPlayer 2.8's DefaultRenderersFactory, which is not available here: it keeps the
// context, which the player uses to open its media with the platform MediaPlayer.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    final Context context;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }
}
