package com.example.android.uamp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images and scales them down to fit a size.
 */
public class BitmapHelper
{
    /** Downloads and decodes the image, scaled to fit maxWidth x maxHeight; null when that fails. */
    public static Bitmap fetchAndRescaleBitmap(String uri, int maxWidth, int maxHeight)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            try (InputStream in = connection.getInputStream())
            {
                // decodeStream gives null for data that is not an image, and scaleBitmap passes
                // that null on.
                return scaleBitmap(BitmapFactory.decodeStream(in), maxWidth, maxHeight);
            }
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            if (connection != null)
            {
                // Runs after success and failure alike, so no connection stays open.
                connection.disconnect();
            }
        }
    }

    /** The bitmap scaled down, keeping its aspect ratio, to fit maxWidth x maxHeight; never enlarged. */
    public static Bitmap scaleBitmap(Bitmap src, int maxWidth, int maxHeight)
    {
        if (src == null)
        {
            return null;
        }
        // 1600x960 into 800x480 gives 0.5 and 800x480; 2000x500 gives min(0.4, 0.96) = 0.4 and
        // 800x200.
        double scale = Math.min(1.0, Math.min(
                (double) maxWidth / src.getWidth(), (double) maxHeight / src.getHeight()));
        if (scale >= 1.0)
        {
            // Already small enough: the same bitmap comes back, not a copy.
            return src;
        }
        return Bitmap.createScaledBitmap(src,
                Math.max(1, (int) (src.getWidth() * scale)),
                Math.max(1, (int) (src.getHeight() * scale)), true);
    }
}
