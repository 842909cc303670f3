// Stand-in for ExoPlayer 2.8's SimpleExoPlayer, which is not available here: playback is handed
// on to the platform's android.media.MediaPlayer, and its events are reported to the listeners as
// ExoPlayer's states: BUFFERING while the media opens, READY once prepared, ENDED on completion,
// IDLE after an error or release. MediaPlayer calls back on the looper of the thread that creates
// it, which is the thread that uses the player, so the listeners are called there as in ExoPlayer.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.util.EventLogger;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer {
    private final Context context;
    private final Handler handler;
    private final CopyOnWriteArraySet<Player.EventListener> listeners = new CopyOnWriteArraySet<>();
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean playWhenReady;
    private int playbackState = Player.STATE_IDLE;
    // The position to start from until the media is prepared, and the last one known after release.
    private long position;

    SimpleExoPlayer(Context context) {
        this.context = context;
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    /** MediaPlayer gives no metadata, so the output is never called. */
    public void addMetadataOutput(EventLogger output) {
    }

    /** MediaPlayer gives no decoder events, so the listener is never called. */
    public void addAudioDebugListener(EventLogger listener) {
    }

    /** Opens the source's URI; the listeners get BUFFERING now and READY or an error later. */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        releaseMediaPlayer();
        // resetState is not read here; in ExoPlayer it also clears the timeline and manifest.
        if (resetPosition) position = 0L;
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(this::onPrepared);
        player.setOnCompletionListener(mp -> {
            if (mp == mediaPlayer && prepared) setPlaybackState(Player.STATE_ENDED);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            // Handled here, so MediaPlayer does not report a completion as well.
            fail(mp, new IOException("MediaPlayer error " + what + " (" + extra + ")"));
            return true;
        });
        setPlaybackState(Player.STATE_BUFFERING);
        try {
            player.setDataSource(context, mediaSource.getUri(), mediaSource.getRequestHeaders());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // ExoPlayer reports a source it cannot open later, not from within prepare.
            handler.post(() -> fail(player, e));
        }
    }

    private void onPrepared(MediaPlayer mp) {
        if (mp != mediaPlayer) return;
        prepared = true;
        if (position > 0L) mp.seekTo((int) position);
        if (playWhenReady) mp.start();
        setPlaybackState(Player.STATE_READY);
    }

    private void fail(MediaPlayer mp, Exception cause) {
        if (mp != mediaPlayer) return;
        // A MediaPlayer in its error state is not asked for its position.
        prepared = false;
        releaseMediaPlayer();
        ExoPlaybackException error = new ExoPlaybackException(cause);
        for (Player.EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
        setPlaybackState(Player.STATE_IDLE);
    }

    /** Starts or pauses a prepared media, and reports the state again with the new value. */
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        this.playWhenReady = playWhenReady;
        if (prepared && playbackState == Player.STATE_READY) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        notifyState();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /** Seeks now if the media is prepared, else when it is. */
    public void seekTo(long positionMs) {
        // No onPositionDiscontinuity is reported here, unlike ExoPlayer, which reports one with
        // the seek reason. A seek after ENDED also leaves the state ENDED, where ExoPlayer goes
        // back to BUFFERING and then READY.
        if (prepared) {
            mediaPlayer.seekTo((int) positionMs);
        } else {
            position = positionMs;
        }
    }

    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : position;
    }

    /** The media's length in ms, or C.TIME_UNSET while unknown (not prepared, or a live stream). */
    public long getDuration() {
        int duration = prepared ? mediaPlayer.getDuration() : -1;
        return duration > 0 ? duration : C.TIME_UNSET;
    }

    /** Frees the MediaPlayer; like ExoPlayer, no event is reported after this. */
    public void release() {
        releaseMediaPlayer();
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        playbackState = Player.STATE_IDLE;
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            if (prepared) position = mediaPlayer.getCurrentPosition();
            prepared = false;
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setPlaybackState(int playbackState) {
        if (this.playbackState != playbackState) {
            this.playbackState = playbackState;
            notifyState();
        }
    }

    private void notifyState() {
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }
}
