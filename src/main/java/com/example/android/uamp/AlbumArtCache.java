package com.example.android.uamp;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.example.android.uamp.utils.BitmapHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches artwork (a large bitmap and an icon) on a background thread and keeps it by URL.
 * Listeners are called on the main thread.
 */
public final class AlbumArtCache
{
    /**
     * Fit limits, not exact sizes: large art fits 800x480 and the icon 128x128, with aspect ratio
     * kept.
     */
    private static final int MAX_ART_WIDTH = 800;
    private static final int MAX_ART_HEIGHT = 480;
    private static final int MAX_ART_WIDTH_ICON = 128;
    private static final int MAX_ART_HEIGHT_ICON = 128;

    /**
     * Created eagerly; the private constructor makes this the only instance.
     */
    private static final AlbumArtCache sInstance = new AlbumArtCache();

    /**
     * URL to {large bitmap, icon}. Guarded by locking the map itself, since fetch threads write
     * it.
     */
    private final Map<String, Bitmap[]> mCache = new HashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static AlbumArtCache getInstance()
    {
        return sInstance;
    }

    private AlbumArtCache()
    { }

    /**
     * Calls listener.onFetched with the artwork of artUrl, at once when cached. A failed download
     * is reported with null bitmaps (and not cached) so the listener still goes on.
     */
    public void fetch(final String artUrl, final FetchListener listener)
    {
        Bitmap[] cached;
        synchronized (mCache)
        {
            cached = mCache.get(artUrl);
        }
        if (cached != null)
        {
            // On a hit the listener runs at once on the caller's thread, not through the main
            // handler.
            listener.onFetched(artUrl, cached[0], cached[1]);
            return;
        }

        // One new thread per uncached fetch; two fetches of the same URL before either ends both
        // download it.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final Bitmap bitmap = BitmapHelper.fetchAndRescaleBitmap(artUrl,
                        MAX_ART_WIDTH, MAX_ART_HEIGHT);
                // scaleBitmap returns null for a null bitmap, so a failed download also gives a
                // null icon.
                final Bitmap icon = BitmapHelper.scaleBitmap(bitmap,
                        MAX_ART_WIDTH_ICON, MAX_ART_HEIGHT_ICON);
                // Failures stay uncached, so a later fetch of the same URL tries again.
                if (bitmap != null)
                {
                    synchronized (mCache)
                    {
                        mCache.put(artUrl, new Bitmap[] {bitmap, icon});
                    }
                }
                // Every download result, failed or not, reaches the listener on the main thread.
                mMainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onFetched(artUrl, bitmap, icon);
                    }
                });
            }
        }).start();
    }

    public static abstract class FetchListener
    {
        public abstract void onFetched(String artUrl, Bitmap bitmap, Bitmap icon);
    }
}
