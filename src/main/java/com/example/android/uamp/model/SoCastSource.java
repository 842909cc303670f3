package com.example.android.uamp.model;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The station's account and its streams, read from the asset file {@link #ASSET_NAME}:
 * {"account_name", "account_type" ("music" or "news"), "account_logo",
 * "streams": [{"id", "title", "url", "np_url"}]}. "account_logo" and "np_url" are optional.
 */
public class SoCastSource
{
    public static final String ASSET_NAME = "socast_source.json";

    /** Metadata key holding a stream's own now-playing URL. */
    public static final String CUSTOM_METADATA_NP_URL = "__NP_URL__";

    /**
     * Group 1 is what lies between '&' and ';': a name, "#" with decimal digits, or "#x" with hex
     * digits.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

    private final Context mContext;
    private final String mAccountName;
    private final String mAccountType;
    private final String mAccountLogo;
    private final List<MediaMetadataCompat> mStreams = new ArrayList<>();

    public SoCastSource(Context context)
    {
        // Keeps the application context when there is one, so the source does not hold on to an
        // activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;

        JSONObject json;
        try (InputStream in = mContext.getAssets().open(ASSET_NAME))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream and, with a non-empty buffer, never 0.
            while ((n = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, n);
            }
            // The whole file is read as UTF-8 before parsing.
            json = new JSONObject(out.toString("UTF-8"));
        }
        catch (Exception e)
        {
            // A missing or broken file leaves an account without streams.
            json = new JSONObject();
        }

        // Missing keys fall back to defaults: no name gives "", no type gives "music", no logo
        // gives "".
        mAccountName = json.optString("account_name", "");
        mAccountType = json.optString("account_type", "music");
        mAccountLogo = json.optString("account_logo", "");

        JSONArray streams = json.optJSONArray("streams");
        // No "streams" array gives no streams; entries that are not objects are skipped, yet still
        // use up an index.
        for (int i = 0; streams != null && i < streams.length(); i++)
        {
            JSONObject stream = streams.optJSONObject(i);
            if (stream == null)
            {
                continue;
            }
            // Without "id" the array index is used, e.g. "2" for the third entry; without "title"
            // the account name is used. The artist is always the account name.
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, stream.optString("id", String.valueOf(i)))
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, stream.optString("title", mAccountName))
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mAccountName)
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, stream.optString("url", ""));
            String npUrl = stream.optString("np_url", "");
            // The key is left out rather than stored empty, so its absence means the stream has no
            // now-playing URL.
            if (!npUrl.isEmpty())
            {
                builder.putString(CUSTOM_METADATA_NP_URL, npUrl);
            }
            mStreams.add(builder.build());
        }
    }

    public String getAccountType()
    {
        return mAccountType;
    }

    public String getAccountName()
    {
        return mAccountName;
    }

    /** The logo URL, "" when the account has none. */
    public String getAccountLogo()
    {
        return mAccountLogo;
    }

    /** The renlelix_station_id string resource, "0" when it is not defined. */
    public String getStationId()
    {
        try
        {
            // getIdentifier gives 0 for an undefined name, and getString(0) throws, so the catch
            // returns "0".
            return mContext.getString(mContext.getResources().getIdentifier(
                    "renlelix_station_id", "string", mContext.getPackageName()));
        }
        catch (Throwable ignore)
        {
            return "0";
        }
    }

    /** The package's version name, "" when it cannot be read. */
    public String getAppVersion()
    {
        try
        {
            // Flags 0: only the basic package info is needed.
            String version = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionName;
            return version != null ? version : "";
        }
        catch (Throwable ignore)
        {
            return "";
        }
    }

    /** The streams, one metadata each (media id, title, stream URL as media URI, optional now-playing URL). */
    public List<MediaMetadataCompat> getStreams()
    {
        // The source's own list, not a copy; MusicProvider keeps it as its list of names from the
        // file.
        return mStreams;
    }

    /**
     * Replaces HTML entities (&amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos; and numeric ones) with their
     * characters. Unknown entities are left as they are.
     */
    public static String decodeEntities(String text)
    {
        // Null, and text without '&', come back as the same object.
        if (text == null || text.indexOf('&') < 0)
        {
            return text;
        }
        Matcher m = ENTITY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            String name = m.group(1);
            String replacement;
            try
            {
                // "&#x41;" and "&#65;" both decode to "A".
                if (name.startsWith("#x") || name.startsWith("#X"))
                {
                    replacement = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
                }
                else if (name.startsWith("#"))
                {
                    // A number too long for an int throws NumberFormatException, which is an
                    // IllegalArgumentException, so it is also kept as written.
                    replacement = new String(Character.toChars(Integer.parseInt(name.substring(1))));
                }
                else
                {
                    switch (name)
                    {
                    case "amp": replacement = "&"; break;
                    case "lt": replacement = "<"; break;
                    case "gt": replacement = ">"; break;
                    case "quot": replacement = "\""; break;
                    case "apos": replacement = "'"; break;
                    case "nbsp": replacement = "\u00a0"; break;
                    // An unknown name, e.g. "&foo;", is kept as written.
                    default: replacement = m.group(); break;
                    }
                }
            }
            catch (IllegalArgumentException e)
            {
                // Out-of-range code points stay as written.
                replacement = m.group();
            }
            // Quoted because a decoded "$" (from "&#36;") or "\" would otherwise be read as a
            // group reference or an escape.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        // Copies the text after the last entity.
        m.appendTail(sb);
        return sb.toString();
    }
}
