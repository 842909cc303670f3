// Stand-in for ExoPlayer 2.8's Util, which is not available here: the user agent string and the
// content type guessed from a file name's ending.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.google.android.exoplayer2.C;

import java.util.Locale;

public final class Util {
    private Util() {
    }

    /** "App/versionName (Linux;Android release) ExoPlayerLib/2.8.4". */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/2.8.4";
    }

    /** The content type from the ending of the URI's last path segment. */
    public static int inferContentType(Uri uri) {
        String lastPathSegment = uri.getLastPathSegment();
        return lastPathSegment == null ? C.TYPE_OTHER : inferContentType(lastPathSegment);
    }

    /** The content type from the ending of a file name or extension: .mpd, .ism, .m3u8, else other. */
    public static int inferContentType(String fileName) {
        String name = fileName.toLowerCase(Locale.US);
        if (name.endsWith(".mpd")) return C.TYPE_DASH;
        // Only .ism matches here; ExoPlayer also takes .isml and .ism/Manifest paths.
        if (name.endsWith(".ism")) return C.TYPE_SS;
        if (name.endsWith(".m3u8")) return C.TYPE_HLS;
        return C.TYPE_OTHER;
    }
}
