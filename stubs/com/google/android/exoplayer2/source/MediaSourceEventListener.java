// Stand-in for ExoPlayer 2.8's MediaSourceEventListener, which is not available here: MediaPlayer
// does the loading and reports no load events, so nothing is ever called on it.
package com.google.android.exoplayer2.source;

public interface MediaSourceEventListener {
}
