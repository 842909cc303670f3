package com.example.android.uamp.model;

import android.graphics.Bitmap;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import com.example.android.uamp.utils.MediaIDHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The station's streams by music id, in the order of the source. Song details found by the
 * now-playing poll replace a stream's title, artist and artwork.
 */
public class MusicProvider
{
    /**
     * Keyed by plain music id. LinkedHashMap keeps the source's order, and put on an existing key
     * keeps its position.
     */
    private final Map<String, MediaMetadataCompat> mMusicById = new LinkedHashMap<>();
    /** The streams as the source names them: song details never change what a search finds. */
    private final List<MediaMetadataCompat> mStreams;

    public MusicProvider(SoCastSource source)
    {
        // The source's own list, which updateSongDetails never touches, so searches see only the
        // names from the file.
        mStreams = source.getStreams();
        for (MediaMetadataCompat metadata : source.getStreams())
        {
            mMusicById.put(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), metadata);
        }
    }

    public synchronized List<MediaMetadataCompat> getStreams()
    {
        // A copy, so callers can iterate while updateSongDetails replaces entries.
        return new ArrayList<>(mMusicById.values());
    }

    public synchronized MediaMetadataCompat getMusic(String musicId)
    {
        return musicId == null ? null : mMusicById.get(musicId);
    }

    /**
     * Streams whose title contains the query, ignoring case. An empty or null query matches every
     * stream.
     */
    public synchronized List<MediaMetadataCompat> searchMusicByTitle(String query)
    {
        // Locale.ROOT keeps lowercasing the same on every device; Turkish rules, for instance,
        // would lowercase "I" to a dotless i.
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<MediaMetadataCompat> result = new ArrayList<>();
        for (MediaMetadataCompat metadata : mStreams)
        {
            String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            // A stream with no title matches only the empty query.
            if (needle.isEmpty() || (title != null && title.toLowerCase(Locale.ROOT).contains(needle)))
            {
                result.add(metadata);
            }
        }
        return result;
    }

    /** Stores the current song's title and artist, and its artwork when one was fetched. */
    public synchronized void updateSongDetails(String musicId, String title, String artist,
            Bitmap albumArt, Bitmap icon)
    {
        MediaMetadataCompat metadata = getMusic(musicId);
        // An unknown id is ignored.
        if (metadata == null)
        {
            return;
        }
        // Built on the current entry, so artwork from an earlier song stays when this call brings
        // none.
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(metadata)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
        if (albumArt != null)
        {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);
        }
        if (icon != null)
        {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, icon);
        }
        mMusicById.put(musicId, builder.build());
    }

    /** A browsable/queueable description of a stream, its media id in hierarchy form. */
    public static MediaDescriptionCompat toDescription(MediaMetadataCompat metadata)
    {
        // The id gets the hierarchy form: "a" becomes "__STREAMS__|a".
        return new MediaDescriptionCompat.Builder()
                .setMediaId(MediaIDHelper.createMediaID(
                        metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)))
                .setTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                .setSubtitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
                .build();
    }
}
