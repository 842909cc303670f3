// Stand-in for ExoPlayer 2.8's C, which is not available here: the constants AudioPlayer uses.
package com.google.android.exoplayer2;

public final class C {
    /** A time or duration that is not known, e.g. the length of a live stream. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    /** Content types, as given by Util.inferContentType. */
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    private C() {
    }
}
