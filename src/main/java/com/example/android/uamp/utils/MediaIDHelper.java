package com.example.android.uamp.utils;

/**
 * Media ids are "category|musicId"; every stream lives under {@link #MEDIA_ID_STREAMS}.
 */
public class MediaIDHelper
{
    public static final String MEDIA_ID_ROOT = "__ROOT__";
    public static final String MEDIA_ID_STREAMS = "__STREAMS__";

    private static final char LEAF_SEPARATOR = '|';

    public static String createMediaID(String musicId)
    {
        // "a" becomes "__STREAMS__|a".
        return MEDIA_ID_STREAMS + LEAF_SEPARATOR + musicId;
    }

    /** The music id after the separator, or the whole media id when it has none. */
    public static String extractMusicIDFromMediaID(String mediaId)
    {
        // Splits at the first '|', so "__STREAMS__|a|b" gives "a|b"; a null media id throws.
        int pos = mediaId.indexOf(LEAF_SEPARATOR);
        return pos >= 0 ? mediaId.substring(pos + 1) : mediaId;
    }
}
