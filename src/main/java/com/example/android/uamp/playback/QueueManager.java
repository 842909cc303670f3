package com.example.android.uamp.playback;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.example.android.uamp.model.MusicProvider;
import com.example.android.uamp.utils.MediaIDHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The play queue and the index of the item being played.
 */
public class QueueManager
{
    private final MusicProvider mMusicProvider;
    private List<MediaSessionCompat.QueueItem> mQueue = new ArrayList<>();
    /**
     * -1 until a queue is set, and getCurrentMusic returns null meanwhile.
     */
    private int mCurrentIndex = -1;

    public QueueManager(MusicProvider musicProvider)
    {
        mMusicProvider = musicProvider;
    }

    /** Queues the streams whose title matches the query, all of them for an empty query. */
    public boolean setQueueFromSearch(String query)
    {
        // Search results start at their first match.
        return setQueue(mMusicProvider.searchMusicByTitle(query), 0);
    }

    /** Queues every stream, starting at the one the media id names. */
    public boolean setQueueFromMediaId(String mediaId)
    {
        // Accepts a hierarchy id or a plain music id; a null id throws here.
        String musicId = MediaIDHelper.extractMusicIDFromMediaID(mediaId);
        List<MediaMetadataCompat> streams = mMusicProvider.getStreams();
        for (int i = 0; i < streams.size(); i++)
        {
            if (musicId.equals(streams.get(i).getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)))
            {
                return setQueue(streams, i);
            }
        }
        // An id naming no stream leaves the queue and index unchanged.
        return false;
    }

    private synchronized boolean setQueue(List<MediaMetadataCompat> tracks, int index)
    {
        // An empty list keeps the old queue and index and reports false.
        if (tracks.isEmpty())
        {
            return false;
        }
        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++)
        {
            // Queue ids are the positions 0 to n-1.
            queue.add(new MediaSessionCompat.QueueItem(MusicProvider.toDescription(tracks.get(i)), i));
        }
        // A new list is swapped in rather than edited, so a list returned earlier by getQueue
        // never changes.
        mQueue = queue;
        mCurrentIndex = index;
        return true;
    }

    public synchronized List<MediaSessionCompat.QueueItem> getQueue()
    {
        return mQueue;
    }

    /** The item being played, null when the queue is empty. */
    public synchronized MediaSessionCompat.QueueItem getCurrentMusic()
    {
        return mCurrentIndex >= 0 && mCurrentIndex < mQueue.size() ? mQueue.get(mCurrentIndex) : null;
    }
}
