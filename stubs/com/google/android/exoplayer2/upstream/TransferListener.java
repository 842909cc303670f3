// Stand-in for ExoPlayer 2.8's TransferListener, which is not available here: MediaPlayer does the
// fetching and reports no transfers, so nothing is ever called on it.
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {
}
