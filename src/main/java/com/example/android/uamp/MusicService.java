/*
 * Builds the stream catalog once in onCreate and lists every stream as a playable child of a
 * single root. Playback requests arrive as session callbacks, which fill QueueManager and then
 * call playCurrent. playCurrent resolves the current queue item to provider metadata and prepares
 * a fresh MediaPlayer asynchronously; only onPrepared moves the session to playing and starts the
 * now-playing manager. mPlayer and mPrepared are the shared state: a null player means nothing is
 * loaded, and a player with mPrepared false is still buffering. stopPlayback is the teardown used
 * before each new stream, on errors and on stop.
 */
package com.example.android.uamp;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.example.android.uamp.model.MusicProvider;
import com.example.android.uamp.model.SoCastSource;
import com.example.android.uamp.playback.QueueManager;
import com.example.android.uamp.utils.MediaIDHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Media browser service for voice search, the car and the lock screen: offers the station's
 * streams as playable items and plays them with MediaPlayer through its media session, whose
 * metadata RenleLixNowPlayingManager keeps up to date while a stream plays.
 */
public class MusicService extends MediaBrowserServiceCompat
{
    /**
     * Every state published by setState carries this same mask, whatever the state, so pause is
     * offered even while stopped.
     */
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE
            | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
            | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;

    private MediaSessionCompat mSession;
    private MusicProvider mMusicProvider;
    private QueueManager mQueueManager;
    private RenleLixNowPlayingManager mNowPlayingManager;
    /**
     * Null when nothing is loaded; playCurrent makes a new instance each time and stopPlayback
     * releases it and sets it back to null.
     */
    private MediaPlayer mPlayer;
    /** True once the current player is prepared and started (it may be paused since). */
    private boolean mPrepared;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The same source object goes to the provider here and to the now-playing manager below.
        SoCastSource source = new SoCastSource(this);
        mMusicProvider = new MusicProvider(source);
        mQueueManager = new QueueManager(mMusicProvider);

        mSession = new MediaSessionCompat(this, "MusicService");
        // These flags ask the session to deliver media button and transport control events to
        // SessionCallback.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setCallback(new SessionCallback());
        setSessionToken(mSession.getSessionToken());
        // Publishing STATE_NONE at once gives controllers the ACTIONS mask before anything has
        // played.
        setState(PlaybackStateCompat.STATE_NONE, null);

        // stopPlayback dereferences this manager without a null check, so every teardown relies on
        // it having been built here.
        mNowPlayingManager = new RenleLixNowPlayingManager(source, mMusicProvider,
                mQueueManager, mSession);
    }

    @Override
    public void onDestroy()
    {
        // Player and now-playing poll are torn down before the session they report to is released.
        stopPlayback();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints)
    {
        // Every client gets the same root, whatever its package or uid.
        return new BrowserRoot(MediaIDHelper.MEDIA_ID_ROOT, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result)
    {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        // Only the root has children; any other parent id, including a stream's own media id, gets
        // an empty list.
        if (MediaIDHelper.MEDIA_ID_ROOT.equals(parentId))
        {
            for (MediaMetadataCompat metadata : mMusicProvider.getStreams())
            {
                // toDescription gives each item a hierarchy media id, e.g. stream id "rock"
                // becomes "__STREAMS__|rock", which is what onPlayFromMediaId later receives.
                items.add(new MediaBrowserCompat.MediaItem(MusicProvider.toDescription(metadata),
                        MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }
        }
        result.sendResult(items);
    }

    /** Plays the queue's current item from the start, or reports an error when there is none. */
    private void playCurrent()
    {
        // Releases any earlier player, even one still preparing, so two streams never play at
        // once.
        stopPlayback();

        MediaSessionCompat.QueueItem item = mQueueManager.getCurrentMusic();
        // Maps the queue item back, e.g. "__STREAMS__|rock" to "rock", then reads the provider so
        // song details stored since are included.
        MediaMetadataCompat metadata = item == null ? null : mMusicProvider.getMusic(
                MediaIDHelper.extractMusicIDFromMediaID(item.getDescription().getMediaId()));
        // Null covers both an empty queue and an id the provider no longer knows.
        if (metadata == null)
        {
            setState(PlaybackStateCompat.STATE_ERROR, "No matching stream");
            return;
        }

        // Session, queue and metadata are set before preparing, so controllers show the stream
        // while it buffers.
        mSession.setActive(true);
        mSession.setQueue(mQueueManager.getQueue());
        mSession.setMetadata(metadata);
        try
        {
            // Keeps the service alive after the browser that asked for playback disconnects.
            startService(new Intent(getApplicationContext(), MusicService.class));
        }
        catch (RuntimeException ignore)
        {
            // Refused while the app is in the background; playback goes on while bound.
        }

        mPlayer = new MediaPlayer();
        mPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // From here on onPlay and onPause treat the player as ready; the now-playing
                // manager starts only once audio actually plays.
                mp.start();
                mPrepared = true;
                setState(PlaybackStateCompat.STATE_PLAYING, null);
                mNowPlayingManager.onPlaybackStart();
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                stopPlayback();
                setState(PlaybackStateCompat.STATE_ERROR, "Playback error " + what);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                return true;
            }
        });
        try
        {
            mPlayer.setDataSource(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
            // BUFFERING is published before prepareAsync; onPrepared or onError replaces it later.
            setState(PlaybackStateCompat.STATE_BUFFERING, null);
            mPlayer.prepareAsync();
        }
        catch (Exception e)
        {
            // Releases the half-set-up player that setDataSource or prepareAsync rejected.
            stopPlayback();
            setState(PlaybackStateCompat.STATE_ERROR, "Cannot play stream");
        }
    }

    /** Releases the player and stops the now-playing poll. */
    private void stopPlayback()
    {
        // Runs on every teardown path, also when no player exists, as in onDestroy after onStop.
        mNowPlayingManager.onPlaybackStop();
        if (mPlayer != null)
        {
            mPlayer.release();
            mPlayer = null;
        }
        // Reset so a later onPlay never treats a new or missing player as ready.
        mPrepared = false;
    }

    private void setState(int state, String error)
    {
        // Position is always reported as unknown, so controllers show no progress.
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f);
        if (error != null)
        {
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, error);
        }
        mSession.setPlaybackState(builder.build());
    }

    private final class SessionCallback extends MediaSessionCompat.Callback
    {
        @Override
        public void onPlayFromSearch(String query, Bundle extras)
        {
            // An empty query matches every stream, so "" queues all of them and plays the first.
            if (mQueueManager.setQueueFromSearch(query))
            {
                playCurrent();
            }
            else
            {
                stopPlayback();
                setState(PlaybackStateCompat.STATE_ERROR, "No stream matches \"" + query + "\"");
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras)
        {
            // The null check matters because extractMusicIDFromMediaID calls indexOf on the id.
            if (mediaId != null && mQueueManager.setQueueFromMediaId(mediaId))
            {
                playCurrent();
            }
            else
            {
                stopPlayback();
                setState(PlaybackStateCompat.STATE_ERROR, "Unknown stream");
            }
        }

        @Override
        public void onPlay()
        {
            // Three cases: a prepared player resumes if paused, no player loads the queue, and a
            // buffering player is left alone.
            if (mPlayer != null && mPrepared)
            {
                // Resume after a pause.
                if (!mPlayer.isPlaying())
                {
                    mPlayer.start();
                    setState(PlaybackStateCompat.STATE_PLAYING, null);
                    mNowPlayingManager.onPlaybackStart();
                }
            }
            else if (mPlayer == null)
            {
                // Nothing loaded: the queued item, or the first stream.
                if (mQueueManager.getCurrentMusic() == null)
                {
                    // With nothing queued, the empty search queues every stream at index 0, so
                    // play starts the first one.
                    onPlayFromSearch("", null);
                }
                else
                {
                    playCurrent();
                }
            }
        }

        @Override
        public void onPause()
        {
            if (mPlayer != null && mPrepared && mPlayer.isPlaying())
            {
                mPlayer.pause();
                setState(PlaybackStateCompat.STATE_PAUSED, null);
                mNowPlayingManager.onPlaybackStop();
            }
            else if (mPlayer != null && !mPrepared)
            {
                // Still buffering: drop the connection; play starts the stream again.
                stopPlayback();
                // Reported as paused although the player is gone; the next onPlay sees a null
                // player and restarts the current queue item through playCurrent.
                setState(PlaybackStateCompat.STATE_PAUSED, null);
            }
        }

        @Override
        public void onStop()
        {
            stopPlayback();
            setState(PlaybackStateCompat.STATE_STOPPED, null);
            mSession.setActive(false);
            // Ends the started state that playCurrent requested with startService.
            stopSelf();
        }
    }
}
