// Stand-in for ExoPlayer 2.8's DefaultAllocator, which is not available here: it keeps its
// settings; MediaPlayer allocates its own buffers.
package com.google.android.exoplayer2.upstream;

public final class DefaultAllocator {
    private final boolean trimOnReset;
    private final int individualAllocationSize;

    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
        this.trimOnReset = trimOnReset;
        this.individualAllocationSize = individualAllocationSize;
    }
}
