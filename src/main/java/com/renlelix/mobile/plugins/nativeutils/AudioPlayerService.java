/*
 * Coordinates audio playback for a client process. Commands arrive through a Messenger whose
 * MessageHandler runs on the main thread. Per-player commands are forwarded to static AudioPlayer
 * methods, and play, pause and stop messages are mirrored into a notification, a lock-screen
 * remote control client, media button registration and audio focus. Track changes bump
 * trackInfoId, while playInfoId and updateInfoId record which version each display path last
 * pushed. Artwork is downloaded on a worker thread that stores its result in the service and posts
 * an artwork request back to the handler. Debounced local order broadcasts become remote messages
 * to the service's own messenger, and player callbacks are relayed to the client messenger.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;

import com.example.android.musicplayer.AudioFocusHelper;
import com.example.android.musicplayer.MediaButtonHelper;
import com.example.android.musicplayer.MusicFocusable;
import com.example.android.musicplayer.RemoteControlClientCompat;
import com.example.android.musicplayer.RemoteControlHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * Implements MusicFocusable so that AudioFocusHelper can report focus changes through
 * onGainedAudioFocus and onLostAudioFocus, which pass them on to the players.
 */
public class AudioPlayerService extends Service implements MusicFocusable {

    /* State machine service objects */
    private enum State {
        Stopped,
        Playing,
        Paused
    };

    /* Local service references */
    private ComponentName mediaButtonReceiverComponent;
    /**
     * Created lazily on play and set back to null by cancelNotification on stop, so each play
     * after a stop gets a fresh notification.
     */
    private AudioPlayerNotification audioPlayerNotification;
    /**
     * Created on the first play and kept for the life of the service, even across stops.
     */
    private RemoteControlClientCompat remoteControlClientCompat;
    private AudioFocusHelper audioFocusHelper;
    private AudioManager audioManager;

    /* Local broadcast receiver for playback orders */
    private BroadcastReceiver orderReceiver;

    /* Service flags */
    private boolean registeredMediaButton;
    /**
     * These two flags pair each register call with exactly one unregister call. Play registers
     * only when a flag is false, and stop unregisters only when it is true.
     */
    private boolean registeredRemoteClient;
    /**
     * Only updatePlayState reads this. A play message that arrives while already Playing does
     * nothing, but pause and stop always run.
     */
    private State state;

    /* Data for latest player created */
    private AudioPlayer lastCreatedPlayer;

    /* Messenger references */
    private Handler serviceHandler;
    /**
     * Wraps MessageHandler, and its binder is what onBind hands out. It is set to null by
     * endService.
     */
    private Messenger serverMessenger;
    /**
     * Taken from the replyTo of the registration message. While it is null, every outgoing client
     * message is skipped.
     */
    private Messenger clientMessenger;

    /* Default title for track info */
    private String defaultTrackTitle;

    /* Track info */
    private String trackTitle;
    private String trackArtist;
    private String trackArtwork;
    /**
     * Version counter for the track title and artist, bumped on each real change. It starts at 1
     * while the other two ids start at 0, so the first play and the first track update both push
     * content.
     */
    private int trackInfoId;
    /**
     * The trackInfoId last pushed by the play path. A mismatch makes the next play rebuild all
     * notification and remote content.
     */
    private int playInfoId;
    /**
     * The trackInfoId last pushed by updateTrackInfo.
     */
    private int updateInfoId;

    /* Artwork info */
    private byte[] artworkImageData;
    /**
     * Power-of-two decode sample sizes chosen by ArtworkDownloadTask. The image size is used for
     * the remote client bitmap and the icon size is passed to the notification.
     */
    private int artworkImageSampleSize;
    private int artworkIconSampleSize;

    /* Shared lock for interacting with notifications/remote controls */
    private final static Object SYNC_LOCK = new Object();

    /* Enable or disable interaction with notifications/remote controls */
    private boolean useRemoteControls;

    /* Flag to know if the activity was paused or not */
    private boolean pausedActivity;

    /* Flag to know if streams must be played in background */
    private boolean resumeInBackground;

    /**
     * Class for cross process communication.
     */
    private final class MessageHandler extends Handler {

        /**
         * Runs on the main thread, because MessageHandler is built in onCreate with the default
         * Handler constructor, which binds to the current looper.
         */
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                // The per-player commands carry the player id in arg1.
                case MediaConstants.MESSAGE_REGISTER_CLIENT_REQUEST:
                    registerClient(msg);
                    break;

                // The track data travels in the message Bundle, not in the arg fields.
                case MediaConstants.MESSAGE_UPDATE_TRACK_INFO_REQUEST:
                    updateTrackInfo(msg);
                    break;

                // Normally posted by ArtworkDownloadTask after it has stored new artwork fields on
                // the service.
                case MediaConstants.MESSAGE_UPDATE_ARTWORK_REQUEST:
                    updateArtwork();
                    break;

                case MediaConstants.MESSAGE_END_SERVICE_REQUEST:
                    endService();
                    break;

                // These three messages change only the notification, remote client, media button
                // and focus state. They never call into AudioPlayer.
                case MediaConstants.MESSAGE_SERVICE_UPDATE_PLAY_STATE:
                    updatePlayState();
                    break;

                case MediaConstants.MESSAGE_SERVICE_UPDATE_PAUSE_STATE:
                    updatePauseState();
                    break;

                case MediaConstants.MESSAGE_SERVICE_UPDATE_STOP_STATE:
                    updateStopState();
                    break;

                // Stored only and read back by players through isPausedActivity.
                case MediaConstants.MESSAGE_SERVICE_ACTIVITY_RESUMED:
                    pausedActivity = false;
                    break;

                case MediaConstants.MESSAGE_SERVICE_ACTIVITY_PAUSED:
                    pausedActivity = true;
                    break;

                // Stored only and read back through isEnableResumeInBackground.
                case MediaConstants.MESSAGE_SERVICE_ENABLE_RESUME_IN_BACKGROUND:
                    resumeInBackground = true;
                    break;

                case MediaConstants.MESSAGE_SERVICE_DISABLE_RESUME_IN_BACKGROUND:
                    resumeInBackground = false;
                    break;

                // Besides arg1, the URL, type and live flag come from the message Bundle.
                case MediaConstants.MESSAGE_SERVICE_CREATE_STREAM:
                    createStream(msg);
                    break;

                case MediaConstants.MESSAGE_SERVICE_PLAY_STREAM:
                    AudioPlayer.play(msg.arg1);
                    break;

                case MediaConstants.MESSAGE_SERVICE_PAUSE_STREAM:
                    AudioPlayer.pause(msg.arg1);
                    break;

                case MediaConstants.MESSAGE_SERVICE_STOP_STREAM:
                    AudioPlayer.stop(msg.arg1);
                    break;

                // The seek position is a float in the Bundle, not an arg field.
                case MediaConstants.MESSAGE_SERVICE_SEEK_STREAM:
                    seekStream(msg);
                    break;

                case MediaConstants.MESSAGE_SERVICE_DESTROY_STREAM:
                    AudioPlayer.destroy(msg.arg1);
                    break;

                case MediaConstants.MESSAGE_SERVICE_INTERRUPT_STREAM:
                    AudioPlayer.onAudioInterrupted(msg.arg1);
                    break;

                case MediaConstants.MESSAGE_SERVICE_RESUME_STREAM:
                    AudioPlayer.onAudioResumed(msg.arg1);
                    break;

                // Remote orders are dropped entirely while remote controls are disabled.
                case MediaConstants.MESSAGE_SERVICE_REMOTE_TOGGLE:
                    // These messages come from OrderReceiver via sendServiceRequest, so the check
                    // runs on the handler thread.
                    if (useRemoteControls)
                        AudioPlayer.remoteToggle();
                    break;

                case MediaConstants.MESSAGE_SERVICE_REMOTE_PLAY:
                    if (useRemoteControls)
                        AudioPlayer.remotePlay();
                    break;

                case MediaConstants.MESSAGE_SERVICE_REMOTE_PAUSE:
                    if (useRemoteControls)
                        AudioPlayer.remotePause();
                    break;

                case MediaConstants.MESSAGE_SERVICE_REMOTE_STOP:
                    if (useRemoteControls)
                        AudioPlayer.remoteStop();
                    break;

                // This flag also decides whether updatePauseState clears the playing flag of the
                // notification.
                case MediaConstants.MESSAGE_SERVICE_ENABLE_USE_REMOTE_CONTROLS:
                    useRemoteControls = true;
                    break;

                case MediaConstants.MESSAGE_SERVICE_DISABLE_USE_REMOTE_CONTROLS:
                    useRemoteControls = false;
                    break;

                // Unknown codes fall through to the base Handler and are otherwise ignored.
                default:
                    super.handleMessage(msg);
                    break;

            }

        }

    }

    /**
     * Registers the client of this service.
     *
     * @param msg Client registration message.
     */
    private void registerClient(Message msg) {

        // A later registration replaces the earlier client, and the result is sent only to the new
        // one.
        this.clientMessenger = msg.replyTo;
        // A newly registered client is assumed to be in the foreground until it reports a pause.
        this.pausedActivity = false;
        sendClientRequest(MediaConstants.MESSAGE_REGISTER_CLIENT_RESULT);

    }

    /**
     * Changes current state to play and starts or updates playback.
     */
    private void updatePlayState() {

        // The guard makes repeated play messages cheap. Acquiring focus and registering receivers
        // happen only on a transition into Playing.
        if (this.state != State.Playing) {

            this.state = State.Playing;

            synchronized (SYNC_LOCK) {

                // Each step has its own try block, so a failure in focus, notification or
                // registration does not stop the remaining steps.
                try {

                    // The field is null before FROYO, where no focus helper is created.
                    if (audioFocusHelper != null) {
                        audioFocusHelper.requestFocus();
                    }

                } catch (Throwable t) {

                }

                try {

                    if (audioPlayerNotification == null) {
                        // Only the mode is set here. Context, service and track fields are filled
                        // in by updatePlayStateAndTrackInfo, which the reset of playInfoId on stop
                        // guarantees for a newly created notification.
                        audioPlayerNotification = new AudioPlayerNotification(MediaConstants.NOTIFICATION_MODE_PLAYBACK);
                    }

                } catch (Throwable t) {

                }

                try {

                    if (!registeredMediaButton) {
                        MediaButtonHelper.registerMediaButtonEventReceiverCompat(audioManager, mediaButtonReceiverComponent);
                        registeredMediaButton = true;
                    }

                    // The remote client is created once and kept across stop and play. Only its
                    // registration is undone on stop, and redone on the next play.
                    if (remoteControlClientCompat == null) {

                        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                        mediaButtonIntent.setComponent(mediaButtonReceiverComponent);

                        // The PendingIntent broadcasts ACTION_MEDIA_BUTTON to the
                        // AudioIntentReceiver component, with request code 0 and no flags.
                        remoteControlClientCompat = new RemoteControlClientCompat(
                                PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0));

                    }

                    if (!registeredRemoteClient) {
                        RemoteControlHelper.registerRemoteControlClient(audioManager, remoteControlClientCompat);
                        registeredRemoteClient = true;
                    }

                } catch (Throwable t) {

                }

                // For example, after onCreate trackInfoId is 1 and playInfoId is 0, so the first
                // play takes the full path. A later play after a pause with no track change finds
                // 1 equal to 1 and only flips the playing state.
                if (playInfoId != trackInfoId) {
                        updatePlayStateAndTrackInfo();
                } else {

                    if (audioPlayerNotification != null) {
                        try {
                            audioPlayerNotification.setPlaying(true);
                            audioPlayerNotification.update();
                        } catch (Throwable t) {

                        }
                    }

                    if (remoteControlClientCompat != null) {
                        try {
                            remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                            remoteControlClientCompat.setTransportControlFlags(
                                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                                            RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);
                        } catch (Throwable t) {

                        }
                    }

                }

                // Recorded on both branches so the next play compares against what is now shown.
                playInfoId = trackInfoId;

            }

        }

    }

    /**
     * Updates play state and or track info for playing along with artwork.
     */
    private void updatePlayStateAndTrackInfo() {

        // Normalizing here keeps the later setters and metadata puts free of null title and artist
        // values.
        trackTitle = convertNullStringToEmptyString(trackTitle);
        trackArtist = convertNullStringToEmptyString(trackArtist);

        if (audioPlayerNotification != null) {

            try {

                audioPlayerNotification.setContext(this);
                audioPlayerNotification.setService(this);
                audioPlayerNotification.setTrackTitle(getNonEmptyTrackTitle(trackTitle));
                audioPlayerNotification.setTrackArtist(trackArtist);
                // The artwork data is still null until the first download completes. The
                // notification is then given null data with sample size 1.
                audioPlayerNotification.setTrackArtwork(artworkImageData, artworkIconSampleSize);
                audioPlayerNotification.setPlaying(true);
                audioPlayerNotification.update();

            } catch (Throwable t) {

            }

        }

        if (remoteControlClientCompat != null) {

            // If artworkImageData is null, reading .length throws, the catch swallows it and the
            // bitmap stays null. The metadata below is then applied without artwork.
            Bitmap artworkBitmap = null;

            try {

                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

                bitmapOptions.inJustDecodeBounds = false;
                bitmapOptions.inSampleSize = artworkImageSampleSize;

                artworkBitmap = BitmapFactory.decodeByteArray(artworkImageData, 0, artworkImageData.length, bitmapOptions);

            } catch (Throwable t) {

            }

            try {

                remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                remoteControlClientCompat.setTransportControlFlags(
                        RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);

                // Passing true starts the edit from empty metadata, so every key is written again,
                // with album and duration fixed at empty and 0.
                remoteControlClientCompat.editMetadata(true)
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, getNonEmptyTrackTitle(trackTitle))
                        .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, trackArtist)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "")
                        .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 0)
                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, artworkBitmap)
                        .apply();

            } catch (Throwable t) {

            }

        }

        // A new download starts on every full play update, even when the URL has not changed. The
        // task applies its result only if the URL still matches trackArtwork.
        new Thread(new ArtworkDownloadTask(trackArtwork, this)).start();

    }

    /**
     * Changes current state to pause and pauses playback.
     */
    private void updatePauseState() {

        // Unlike play, pause has no state guard, so repeated pause messages update the displays
        // each time.
        this.state = State.Paused;

        synchronized (SYNC_LOCK) {

            if (audioPlayerNotification != null) {

                try {

                    // With remote controls disabled, the notification is refreshed but keeps
                    // showing the playing state.
                    if (useRemoteControls) {
                        audioPlayerNotification.setPlaying(false);
                    }

                    audioPlayerNotification.update();

                } catch (Throwable t) {

                }

            }

            if (remoteControlClientCompat != null) {

                try {
                    remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                } catch (Throwable t) {

                }

            }

        }
    }

    /**
     * Changes current state to stop and stops playback.
     */
    private void updateStopState() {

        // The steps run in order: release focus, cancel the notification, stop and unregister the
        // remote client, then unregister the media button.
        this.state = State.Stopped;

        synchronized (SYNC_LOCK) {

            if (audioFocusHelper != null) {

                try {
                    audioFocusHelper.abandonFocus();
                } catch (Throwable t) {

                }

            }

            // Also nulls the notification field, so the next play builds a new one.
            cancelNotification();

            if (remoteControlClientCompat != null) {

                try {
                    remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                } catch (Throwable t) {

                }

                if (registeredRemoteClient) {

                    try {
                        // The flag is cleared even when the unregister call throws, so stop never
                        // retries it.
                        RemoteControlHelper.unregisterRemoteControlClient(audioManager, remoteControlClientCompat);
                    } catch (Throwable t) {

                    }

                    registeredRemoteClient = false;

                }

            }

            if (registeredMediaButton) {

                try {
                    MediaButtonHelper.unregisterMediaButtonEventReceiverCompat(audioManager, mediaButtonReceiverComponent);
                } catch (Throwable t) {

                }

                registeredMediaButton = false;

            }

            // After a stop both display paths push again. For example, with trackInfoId at 3 the
            // next play sees 0 != 3 and rebuilds, and the next track update refreshes and
            // downloads artwork even for an unchanged track.
            playInfoId = 0;
            updateInfoId = 0;

        }

    }

    /**
     * Creates the stream represented by information in the message.
     *
     * @param msg The message used to determine the new stream to be created.
     */
    private void createStream(Message msg) {

        synchronized (SYNC_LOCK) {

            Bundle streamData = msg.getData();

            // Missing keys give a null URL and type and a false live flag, and these are passed to
            // the player as they are.
            String url = streamData.getString(MediaConstants.KEY_STREAM_URL, null);
            String type = streamData.getString(MediaConstants.KEY_STREAM_TYPE, null);
            boolean forListenLive = streamData.getBoolean(MediaConstants.KEY_STREAM_FOR_LISTEN_LIVE, false);

            // Only the newest player is referenced here, and later commands address players by
            // their id in arg1.
            lastCreatedPlayer = new AudioPlayer(msg.arg1, url, type, forListenLive);

            if (lastCreatedPlayer == null) {
                throw new RuntimeException("Failed to create player.");
            }

        }

    }

    /**
     * Seeks the stream represented by information in the message.
     *
     * @param msg The message used to determine the stream to be seeked.
     */
    private void seekStream(Message msg) {

        Bundle streamData = msg.getData();

        // Bundle.getFloat returns 0.0f when the key is absent, so a message without a position
        // seeks to zero.
        float seekPosition = streamData.getFloat(MediaConstants.KEY_SEEK_POSITION);

        AudioPlayer.seek(msg.arg1, seekPosition);

    }

    /**
     * Changes current track info on playback.
     * @param msg Current track information.
     */
    private void updateTrackInfo(Message msg) {


        synchronized (SYNC_LOCK) {

            try {

                Bundle trackData = msg.getData();

                // The getString default applies only to a missing or null-mapped key. The
                // conversion below covers the stored fields, which may also be null.
                String newTrackTitle = trackData.getString(MediaConstants.KEY_TRACK_TITLE, "");
                String newTrackArtist = trackData.getString(MediaConstants.KEY_TRACK_ARTIST, "");
                String newTrackArtwork = trackData.getString(MediaConstants.KEY_TRACK_ARTWORK, null);

                newTrackTitle = convertNullStringToEmptyString(newTrackTitle);
                newTrackArtist = convertNullStringToEmptyString(newTrackArtist);

                this.trackTitle = convertNullStringToEmptyString(this.trackTitle);
                this.trackArtist = convertNullStringToEmptyString(this.trackArtist);

                // A change is detected on title and artist only. A message with the same title and
                // artist but a new artwork URL leaves trackArtwork and trackInfoId untouched.
                if (this.trackTitle.equals(newTrackTitle) &&
                    this.trackArtist.equals(newTrackArtist)) {
                        // Track is the same
                } else {
                    this.trackTitle = newTrackTitle;
                    this.trackArtist = newTrackArtist;
                    this.trackArtwork = newTrackArtwork;
                    // This marks the change for both display paths. Each path syncs separately
                    // through updateInfoId and playInfoId.
                    this.trackInfoId++;
                }

            } catch (Throwable t) {

            }

            // For example, with trackInfoId raised to 2 while updateInfoId is 1, the notification
            // and remote client are refreshed and a download starts. A repeat of the same track
            // leaves both ids at 2 and skips the block.
            if (updateInfoId != trackInfoId) {

                if (audioPlayerNotification != null) {

                    try {

                        audioPlayerNotification.setTrackTitle(getNonEmptyTrackTitle(this.trackTitle));
                        audioPlayerNotification.setTrackArtist(this.trackArtist);
                        // The old artwork is cleared at once. The download started below fills it
                        // in later, through the artwork request.
                        audioPlayerNotification.setTrackArtwork(null, 1);
                        audioPlayerNotification.update();

                    } catch (Throwable t) {

                    }

                }

                if (remoteControlClientCompat != null) {

                    try {

                        // Artwork is pushed as null, so the remote client shows no image until
                        // updateArtwork runs.
                        remoteControlClientCompat.editMetadata(true)
                                .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, getNonEmptyTrackTitle(this.trackTitle))
                                .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, this.trackArtist)
                                .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "")
                                .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 0)
                                .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, null)
                                .apply();

                    } catch (Throwable t) {

                    }

                }

                new Thread(new ArtworkDownloadTask(this.trackArtwork, this)).start();

            }

            // Set even when the update block was skipped, which keeps the two ids equal until the
            // next real change.
            updateInfoId = trackInfoId;

        }

    }

    /**
     * Changes artwork for the current track playing.
     */
    private void updateArtwork() {

        synchronized (SYNC_LOCK) {

            if (audioPlayerNotification != null) {

                try {
                    // The data may be null when a download failed or no URL was given. Both
                    // displays then end up without artwork.
                    audioPlayerNotification.setTrackArtwork(artworkImageData, artworkIconSampleSize);
                    audioPlayerNotification.update();
                } catch (Throwable t) {

                }

            }

            if (remoteControlClientCompat != null) {

                Bitmap artworkBitmap = null;

                try {

                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

                    bitmapOptions.inJustDecodeBounds = false;
                    bitmapOptions.inSampleSize = artworkImageSampleSize;

                    // This uses the image sample size, which is smaller than or equal to the icon
                    // size and gives the larger bitmap. Null data throws here and leaves the
                    // bitmap null.
                    artworkBitmap = BitmapFactory.decodeByteArray(artworkImageData, 0, artworkImageData.length, bitmapOptions);

                } catch (Throwable t) {

                }

                try {

                    // Title and artist are written again because editMetadata(true) starts from
                    // empty metadata.
                    remoteControlClientCompat.editMetadata(true)
                            .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, getNonEmptyTrackTitle(trackTitle))
                            .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, trackArtist)
                            .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "")
                            .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 0)
                            .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, artworkBitmap)
                            .apply();

                } catch (Throwable t) {

                }

            }

        }

    }

    /**
     * Cancels the playback notification.
     */
    private void cancelNotification() {

        synchronized (SYNC_LOCK) {

            if (audioPlayerNotification != null) {
                try {
                    audioPlayerNotification.cancel();
                } catch (Throwable t) {

                }
                // Cleared even if cancel throws, so a later play always creates a new
                // notification.
                audioPlayerNotification = null;
            }

        }

    }

    /*
     * Broadcast receiver class for playback orders.
     */
    private final class OrderReceiver extends BroadcastReceiver {

        /**
         * Both fields are touched only from onReceive, and together they drive the debounce of
         * repeated orders.
         */
        private long lastActionTime;
        private String lastOrderReceived;

        public OrderReceiver() {
            this.lastOrderReceived = "";
            this.lastActionTime = System.currentTimeMillis();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                long actionTime = System.currentTimeMillis();
                // A missing extra gives null, and the equals call below then throws. The catch
                // drops such broadcasts.
                String orderReceived = intent.getStringExtra(MediaConstants.ACTION_ORDER_KEY);

                // Ignore the same order repeated within 750 ms
                if (orderReceived.equals(lastOrderReceived) && actionTime - lastActionTime <= 750) {
                    return;
                }

                // Recorded before the switch, so even an unrecognized order resets the debounce
                // window.
                lastActionTime = actionTime;
                lastOrderReceived = orderReceived;

                // Orders are not run here. They are sent to the service's own messenger, so they
                // pass through the useRemoteControls check on the handler thread.
                switch (orderReceived) {

                    case MediaConstants.ORDER_TOGGLE_PLAYBACK:
                        sendServiceRequest(MediaConstants.MESSAGE_SERVICE_REMOTE_TOGGLE);
                        break;

                    case MediaConstants.ORDER_PLAY:
                        sendServiceRequest(MediaConstants.MESSAGE_SERVICE_REMOTE_PLAY);
                        break;

                    case MediaConstants.ORDER_PAUSE:
                        sendServiceRequest(MediaConstants.MESSAGE_SERVICE_REMOTE_PAUSE);
                        break;

                    case MediaConstants.ORDER_STOP:
                        sendServiceRequest(MediaConstants.MESSAGE_SERVICE_REMOTE_STOP);
                        break;

                }

            } catch (Throwable t) {

            }

        }

    }

    /*
     * Class for downloading artwork images.
     */
    private static final class ArtworkDownloadTask implements Runnable {

        /**
         * The weak reference lets the service be collected while a slow download is still running.
         * The result is then discarded.
         */
        WeakReference<AudioPlayerService> audioPlayerServiceRef;
        String imageUrl;

        ArtworkDownloadTask(String url, AudioPlayerService service) {
            this.imageUrl = url;
            this.audioPlayerServiceRef = new WeakReference<>(service);
        }

        @Override
        public void run() {

            // These defaults are what the service receives when the download or the size
            // calculation fails: null data and sample size 1.
            byte[] artworkImageData = null;
            int artworkImageSampleSize = 1;
            int artworkIconSampleSize = 1;

            InputStream is = null;
            ByteArrayOutputStream baos = null;

            try {

                is = (new URL(imageUrl)).openStream();
                baos = new ByteArrayOutputStream();

                byte[] byteBuffer = new byte[4096];
                int bytesRead = 0;

                // The stream is copied in chunks of up to 4096 bytes until read returns -1 at its
                // end.
                while ((bytesRead = is.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                    baos.write(byteBuffer, 0, bytesRead);
                }

                baos.flush();
                artworkImageData = baos.toByteArray();

            } catch (Throwable t) {
                artworkImageData = null;
            } finally {

                if (is != null) {
                    try {
                        is.close();
                    } catch (Throwable t) {

                    }
                    is = null;
                }

                if (baos != null) {
                    try {
                        baos.close();
                    } catch (Throwable t) {

                    }
                    baos = null;
                }

            }

            // Null when the service has been collected, in which case the dip conversion below
            // throws and the default pixel sizes are kept.
            AudioPlayerService audioPlayerService = audioPlayerServiceRef.get();

            if (artworkImageData != null) {

                int defaultArtworkSize = 512;
                int defaultIconSize = 64;

                try {
                    // Converts the 512 and 64 dip targets to pixels for the display density. For
                    // example, a density of 2.0 gives 1024 and 128.
                    defaultArtworkSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultArtworkSize, audioPlayerService.getResources().getDisplayMetrics());
                    defaultIconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultIconSize, audioPlayerService.getResources().getDisplayMetrics());
                } catch (Throwable t) {
                    defaultArtworkSize = 512;
                }

                try {

                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

                    // A bounds-only decode fills outWidth and outHeight without allocating pixels.
                    // Undecodable data reports -1, so neither loop runs and both sizes stay 1.
                    bitmapOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(artworkImageData, 0, artworkImageData.length, bitmapOptions);

                    int artworkWidth = bitmapOptions.outWidth;
                    int artworkHeight = bitmapOptions.outHeight;

                    int artworkMaximumSize = Math.max(artworkWidth, artworkHeight);
                    int artworkMaximumHalfSize = artworkMaximumSize / 2;

                    // For example, a 2000x1500 image with a 512 target has a half size of 1000,
                    // and 1000/1 > 512 doubles the sample to 2. Then 1000/2 = 500 stops the loop,
                    // so the image decodes at 1000x750.
                    if (artworkMaximumSize > defaultArtworkSize) {
                        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                        // height and width larger than the requested height and width.
                        while ((artworkMaximumHalfSize / artworkImageSampleSize) > defaultArtworkSize) {
                            artworkImageSampleSize *= 2;
                        }
                    }

                    if (artworkMaximumSize > defaultIconSize) {
                        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                        // height and width larger than the requested height and width.
                        while ((artworkMaximumHalfSize / artworkIconSampleSize) > defaultIconSize) {
                            // With the same image and a 64 target, the loop runs 1000, 500, 250
                            // and 125, each above 64, so the sample reaches 16. The check 1000/16
                            // = 62 ends it, giving an icon of about 125x93.
                            artworkIconSampleSize *= 2;
                        }
                    }

                } catch (Throwable t) {

                    artworkImageSampleSize = 1;
                    artworkIconSampleSize = 1;

                }

            }

            // Fetched again because the service may have been collected during the size
            // calculation.
            audioPlayerService = audioPlayerServiceRef.get();

            // A download for a track that has since changed is dropped, so it cannot replace the
            // artwork of the current track.
            if (audioPlayerService != null && TextUtils.equals(imageUrl, audioPlayerService.trackArtwork)) {

                // These fields are written from this worker thread. They are then read on the
                // handler thread after the artwork request is delivered.
                audioPlayerService.artworkImageData = artworkImageData;
                audioPlayerService.artworkImageSampleSize = artworkImageSampleSize;
                audioPlayerService.artworkIconSampleSize = artworkIconSampleSize;

                // Only the fields are written from the worker thread. The display refresh itself
                // runs on the handler thread under SYNC_LOCK.
                audioPlayerService.sendServiceRequest(MediaConstants.MESSAGE_UPDATE_ARTWORK_REQUEST);

            }

        }

    }

    /* Converts a null string to empty string */
    private static String convertNullStringToEmptyString(String string) {
        return (string == null) ? "" : string;
    }

    /* Returns the track title or the
     * default title */
    private String getNonEmptyTrackTitle(String trackTitle) {
        // An empty or null title falls back to defaultTrackTitle, which onCreate always sets.
        if (trackTitle == null || trackTitle.length() <= 0) {
            return defaultTrackTitle;
        } else {
            return trackTitle;
        }
    }

    /*
     * Signals the service that it's AudioFocus has been restored.
     */
    @Override
    public void onGainedAudioFocus() {
        AudioPlayer.onFocusGained();
    }

    /*
     * Signals the service that it's AudioFocus has been lost.
     */
    @Override
    public void onLostAudioFocus(boolean canDuck) {
        // The canDuck flag is not passed on, so ducking and full focus loss are handled the same
        // way.
        AudioPlayer.onFocusLost();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients talk to the service only through this Messenger binder and the replyTo Messenger
        // they register.
        return serverMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // A killed service is not restarted by the system unless start intents are pending, and
        // starting it does nothing more than that.
        return START_NOT_STICKY;
    }

    /*
     * Called when the app task is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {

        try {
            // Only reacts when the removed task was started with ACTION_MAIN. A missing action
            // throws and is ignored. After shutting down the players, the client is told.
            if (rootIntent.getAction().equals(Intent.ACTION_MAIN)) {
                AudioPlayer.onManagerDestroy();
                sendClientRequest(MediaConstants.MESSAGE_END_SERVICE_RESULT);
            }
        } catch (Throwable t) {

        }

    }

    /*
     * Called in order to destroy the service and all objects and related playback resources.
     */
    private void endService() {

        // The stop runs first, while the messengers are still set. Afterwards sendServiceRequest
        // fails inside its catch and sendClientRequest does nothing.
        updateStopState();

        this.serverMessenger = null;
        this.clientMessenger = null;
        this.lastCreatedPlayer = null;

    }

    @Override
    public void onCreate() {

        super.onCreate();

        // The handler must be created here on the main thread, so every message is handled on that
        // looper.
        this.serverMessenger = new Messenger(new MessageHandler());
        this.clientMessenger = null;

        // Also bound to the main looper. The postToHandler methods and getServiceHandler expose
        // it.
        this.serviceHandler = new Handler();
        this.useRemoteControls = true;
        this.resumeInBackground = true;
        this.pausedActivity = false;

        // The players are given the service before any message can be handled.
        AudioPlayer.onManagerCreate(this);

        try {
            this.defaultTrackTitle = getApplicationInfo().loadLabel(getPackageManager()).toString();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (defaultTrackTitle == null ||
                defaultTrackTitle.length() <= 0) {
            // Used when the application label is missing or empty, so getNonEmptyTrackTitle never
            // returns an empty title.
            defaultTrackTitle = "Stream Player";
        }

        this.trackTitle = "";
        this.trackArtist = "";
        this.trackArtwork = null;

        // With 1 against 0, both display paths treat the first track data as new.
        this.trackInfoId = 1;
        this.playInfoId = 0;
        this.updateInfoId = 0;

        this.artworkImageSampleSize = 1;
        this.artworkIconSampleSize = 1;

        this.state = State.Stopped;
        this.registeredMediaButton = false;
        this.registeredRemoteClient = false;

        this.orderReceiver = new OrderReceiver();
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
        // OrderReceiver.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(orderReceiver, new IntentFilter(MediaConstants.ACTION_ORDER));

        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The focus helper is created only on FROYO and later. Every use of the field checks it
        // for null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            this.audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        } else {
            this.audioFocusHelper = null;
        }

        // The AudioIntentReceiver component is used both for media button registration and as the
        // target of the remote client PendingIntent.
        this.mediaButtonReceiverComponent = new ComponentName(this, AudioIntentReceiver.class);

    }

    @Override
    public void onDestroy() {
        // Players are shut down first, then the displays are stopped and the messengers released,
        // and the order receiver is unregistered last.
        AudioPlayer.onManagerDestroy();
        endService();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(orderReceiver);
        super.onDestroy();
    }

    /*
     * These public methods can be used to interact with the service.
     */
    public void sendServiceRequest(int message) {
        try {
            // The message is queued on MessageHandler, so work posted from other threads runs on
            // the main thread. Every failure is swallowed, including a null messenger after
            // endService.
            this.serverMessenger.send(Message.obtain(null, message));
        } catch (Throwable t) {

        }
    }

    public void sendClientRequest(int message) {
        if (this.clientMessenger != null) {
            try {
                // This lets the service send unsolicited messages to the client as well as
                // replies.
                this.clientMessenger.send(Message.obtain(null, message));
            } catch (Throwable t) {

            }
        }
    }

    public void postToHandler(Runnable runnable) {
        // Runs the task on the main looper, the same thread that handles messages.
        this.serviceHandler.post(runnable);
    }

    public void postToHandler(Runnable runnable, long delayMillis) {
        this.serviceHandler.postDelayed(runnable, delayMillis);
    }

    public Handler getServiceHandler() {
        return this.serviceHandler;
    }

    /**
     * Player callbacks are relayed to the client only while one is registered. Otherwise they are
     * dropped.
     */
    public void onAudioStoppedForPlayer(int playerId) {

        if (clientMessenger != null) {

            try {
                // arg1 is always the player id.
                clientMessenger.send(Message.obtain(null, MediaConstants.MESSAGE_CLIENT_AUDIO_STOPPED_FOR_PLAYER, playerId, 0));
            } catch (Throwable t) {

            }

        }

    }

    public void onAudioProgress(int playerId, long currentTimeMillis, long totalTimeMillis) {

        if (clientMessenger != null) {

            try {

                // The times are longs and do not fit the int arg fields, so they travel in a
                // Bundle. The player id stays in arg1.
                Bundle streamData = new Bundle();

                streamData.putLong(MediaConstants.KEY_STREAM_CURRENT_TIME_MS, currentTimeMillis);
                streamData.putLong(MediaConstants.KEY_STREAM_TOTAL_TIME_MS, totalTimeMillis);

                Message msg = Message.obtain(null, MediaConstants.MESSAGE_CLIENT_AUDIO_PROGRESS, playerId, 0);
                msg.setData(streamData);

                clientMessenger.send(msg);

            } catch (Throwable t) {

            }

        }

    }

    public void onAudioStateChange(int playerId, int state) {

        if (clientMessenger != null) {

            try {
                // The state value is sent in arg2 next to the player id.
                clientMessenger.send(Message.obtain(null, MediaConstants.MESSAGE_CLIENT_AUDIO_STATE_CHANGE, playerId, state));
            } catch (Throwable t) {

            }

        }

    }

    public void onAudioError(int playerId, int errorCode) {

        if (clientMessenger != null) {

            try {
                // The error code is sent in arg2.
                clientMessenger.send(Message.obtain(null, MediaConstants.MESSAGE_CLIENT_AUDIO_ERROR, playerId, errorCode));
            } catch (Throwable t) {

            }

        }

    }

    public void onAudioRemote(int playerId, int controlCode) {

        if (clientMessenger != null) {

            try {
                // The control code is sent in arg2.
                clientMessenger.send(Message.obtain(null, MediaConstants.MESSAGE_CLIENT_AUDIO_REMOTE, playerId, controlCode));
            } catch (Throwable t) {

            }

        }

    }

    /**
     * Reflects the last activity pause or resume message, and is reset to false when a client
     * registers.
     */
    public boolean isPausedActivity() {
        return pausedActivity;
    }

    /**
     * True from onCreate until a disable message arrives.
     */
    public boolean isEnableResumeInBackground() {
        return resumeInBackground;
    }

    /**
     * True from onCreate. It gates the remote messages and the pause flag in the notification.
     */
    public boolean isUseRemoteControls() {
        return useRemoteControls;
    }

    /**
     * Asks the registered client to refresh its now-playing data. Nothing is sent when no client
     * is registered.
     */
    public void requestUpdateNowPlaying() {
        sendClientRequest(MediaConstants.MESSAGE_CLIENT_UPDATE_NOW_PLAYING);
    }

}
