/*
 * A client-side proxy for one stream. Each control method turns into a service request sent
 * through the owning Media and keyed by this item's index. Service replies come back through
 * handleServiceMessage, which caches the state and forwards each event to a Media callback.
 * createMessageForService builds the payload messages for stream creation and seeking; a seek must
 * be recorded by seek() before its message can be built. Media is held weakly, so once it is
 * collected every method here does nothing except update local fields.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.os.Bundle;
import android.os.Message;

import java.lang.ref.WeakReference;

final class MediaItemPlayer extends MediaItem {
    /**
     * Every method calls get() and checks for null, because the referent may be collected at any
     * time.
     */
    private WeakReference<Media> mediaRef;

    /**
     * Holds the last MEDIA_STATE_* value the service reported.
     */
    private int state;

    // Pending seek fraction in [0, 1]; negative when no seek is pending.
    private float seekPosition;

    MediaItemPlayer(Media media, String mediaId, String url, String type, boolean forListenLive) {
        super();

        mediaRef = new WeakReference<>(media);
        state = MediaConstants.MEDIA_STATE_NONE;
        // A value of -1 means no seek is pending, so createMessageForService returns null for
        // SEEK_STREAM until seek() is called.
        seekPosition = -1.0f;

        setMediaId(mediaId);
        setUrl(url);
        setType(type);
        setForListenLive(forListenLive);
    }

    @Override
    public void play() {
        final Media media = mediaRef.get();
        if (media != null) {
            media.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_PLAY_STREAM, getIndex());
        }
    }

    @Override
    public void pause() {
        final Media media = mediaRef.get();
        if (media != null) {
            media.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_PAUSE_STREAM, getIndex());
        }
    }

    @Override
    public void stop() {
        final Media media = mediaRef.get();
        if (media != null) {
            media.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_STOP_STREAM, getIndex());
        }
    }

    @Override
    public void seek(float seek) {
        final Media media = mediaRef.get();
        if (media != null) {
            // The value is clamped into [0, 1]: seek(1.5) stores 1 and seek(-0.2) stores 0. It is
            // stored before the request is sent so createMessageForService can read it. If Media
            // is gone, nothing is stored.
            seekPosition = Math.max(0, Math.min(1, seek));
            media.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_SEEK_STREAM, getIndex());
        }
    }

    @Override
    public void destroy() {
        final Media media = mediaRef.get();
        if (media != null) {
            media.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_DESTROY_STREAM, getIndex());
        }
    }

    /**
     * This type does nothing on app pause or resume.
     */
    @Override
    public void onAppPause() {}

    @Override
    public void onAppResume() {}

    @Override
    public void onAudioInterruptedForPlayer() {
        final Media media = mediaRef.get();
        if (media != null) {
            media.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_INTERRUPT_STREAM, getIndex());
        }
    }

    @Override
    public void onAudioResumedForPlayer() {
        final Media media = mediaRef.get();
        if (media != null) {
            media.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_RESUME_STREAM, getIndex());
        }
    }

    /**
     * Returns true for the five client codes listed below and false for any other, so the caller
     * can route unhandled messages elsewhere. A message still counts as handled when Media has
     * been collected.
     */
    boolean handleServiceMessage(Message msg) {
        boolean handled = false;

        final Media media = mediaRef.get();
        switch (msg.what) {
            case MediaConstants.MESSAGE_CLIENT_AUDIO_STATE_CHANGE:
                // The state is cached even when Media is gone, so this field always tracks the
                // last report.
                state = msg.arg2;
                if (media != null) {
                    media.onAudioStateChange(state, this);
                }
                handled = true;
                break;

            case MediaConstants.MESSAGE_CLIENT_AUDIO_REMOTE:
                if (media != null) {
                    media.onAudioRemote(msg.arg2, this);
                }
                handled = true;
                break;

            case MediaConstants.MESSAGE_CLIENT_AUDIO_PROGRESS:
                if (media != null) {
                    final Bundle data = msg.getData();
                    // A missing key gives a time of 0. The first argument passed to
                    // onAudioProgress is always 0.
                    final long streamCurrentTime = data.getLong(MediaConstants.KEY_STREAM_CURRENT_TIME_MS, 0);
                    final long streamTotalTime = data.getLong(MediaConstants.KEY_STREAM_TOTAL_TIME_MS, 0);
                    media.onAudioProgress(0, streamCurrentTime, streamTotalTime, this);
                }
                handled = true;
                break;

            case MediaConstants.MESSAGE_CLIENT_AUDIO_ERROR:
                if (media != null) {
                    media.onAudioError(msg.arg2, this);
                }
                handled = true;
                break;

            case MediaConstants.MESSAGE_CLIENT_AUDIO_STOPPED_FOR_PLAYER:
                if (media != null) {
                    media.onAudioStoppedForPlayer(this);
                }
                handled = true;
                break;
        }

        return handled;
    }

    /**
     * Returns null for any id other than CREATE_STREAM and SEEK_STREAM. It also returns null for
     * those two when there is no url or no seek pending. A non-null message carries the index in
     * arg1 and 0 in arg2, and has no target handler.
     */
    Message createMessageForService(int messageId) {
        Message msg = null;

        Bundle data;
        switch (messageId) {
            case MediaConstants.MESSAGE_SERVICE_CREATE_STREAM:
                if (getUrl() != null) {
                    data = new Bundle();
                    data.putString(MediaConstants.KEY_STREAM_URL, getUrl());
                    data.putString(MediaConstants.KEY_STREAM_TYPE, getType());
                    data.putBoolean(MediaConstants.KEY_STREAM_FOR_LISTEN_LIVE, isForListenLive());
                    msg = Message.obtain(null, messageId, getIndex(), 0);
                    msg.setData(data);
                }
                break;

            case MediaConstants.MESSAGE_SERVICE_SEEK_STREAM:
                if (seekPosition >= 0) {
                    data = new Bundle();
                    data.putFloat(MediaConstants.KEY_SEEK_POSITION, seekPosition);
                    msg = Message.obtain(null, messageId, getIndex(), 0);
                    msg.setData(data);
                    // The pending seek is reset once it is consumed. For example, after seek(0.25)
                    // the first call builds a message carrying 0.25 and the next call returns
                    // null.
                    seekPosition = -1.0f;
                }
                break;
        }

        return msg;
    }
}
