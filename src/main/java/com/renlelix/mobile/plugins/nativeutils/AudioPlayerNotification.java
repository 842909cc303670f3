package com.renlelix.mobile.plugins.nativeutils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

public class AudioPlayerNotification
{
    private static final String
        CHANNEL_ID = "com.example.android.uamp.MUSIC_CHANNEL_ID";

    private Context context = null;
    private Service service = null;
    private NotificationCompat.Builder notificationBuilder = null;
    private RemoteViews notificationView = null;

    // We consider only two modes here,
    //  mode == 1: notification used by the foreground service while playing
    //  mode == 2: standard notification, never in the foreground
    private int mode;

    // Variables related to resource identifiers.
    private boolean areResourceIdentifersSet;
    private int drawableIconPlaybackResId;
    private int drawableArtworkResId;
    private int layoutMxAudioNotificationResId;
    private int idNotificationArtworkResId;
    private int idNotificationButtonPlayResId;
    private int idNotificationTextTitleResId;
    private int idNotificationTextArtistResId;

    private String trackTitle;
    private String trackArtist;
    private byte[] trackArtwork;
    private byte[] newTrackArtwork;
    private int newSampleSize;

    private boolean playing;

    AudioPlayerNotification(int mode)
    {
        // Any value other than 2 is treated as mode 1.
        switch (mode) {
        case 2:
            break;
        default:
            mode = MediaConstants.NOTIFICATION_MODE_PLAYBACK;
            break;
        }

        this.mode = mode;

        this.areResourceIdentifersSet = false;

        this.drawableIconPlaybackResId = 0;
        this.drawableArtworkResId = 0;
        this.layoutMxAudioNotificationResId = 0;
        this.idNotificationArtworkResId = 0;
        this.idNotificationButtonPlayResId = 0;
        this.idNotificationTextTitleResId = 0;
        this.idNotificationTextArtistResId = 0;

        this.trackTitle = null;
        this.trackArtist = null;
        this.trackArtwork = null;
        this.newSampleSize = 1;

        this.playing = false;
    }

    private void setResourceIdentifiers(Context context) {

        if (this.areResourceIdentifersSet) {
            // No need to set resource ids if already done
            return;
        }

        // The flag stays false here, so a later call with a context resolves the ids.
        if (context == null) {
            // Wait until non-null context
            return;
        }

        Resources resources = context.getResources();
        String packageName = context.getPackageName();

        // getIdentifier returns 0 when no resource has that name, which triggers the fallback
        // below.
        this.drawableIconPlaybackResId = resources.getIdentifier("ic_action_notification", "drawable", packageName);
        // Fallback that allows us to use default icon when a player app does not provide one
        if (this.drawableIconPlaybackResId == 0) {
            this.drawableIconPlaybackResId = resources.getIdentifier("mx_audio_icon", "drawable", packageName);
        }
        this.drawableArtworkResId = resources.getIdentifier("mx_audio_artwork", "drawable", packageName);

        this.layoutMxAudioNotificationResId = resources.getIdentifier("mx_audio_notification", "layout", packageName);

        // Get resource ids for the views inside the custom (remote) notification layout.
        this.idNotificationArtworkResId = resources.getIdentifier("notification_artwork", "id", packageName);
        this.idNotificationButtonPlayResId = resources.getIdentifier("notification_button_play", "id", packageName);
        this.idNotificationTextTitleResId = resources.getIdentifier("notification_text_title", "id", packageName);
        this.idNotificationTextArtistResId = resources.getIdentifier("notification_text_artist", "id", packageName);

        this.areResourceIdentifersSet = true;
    }

    private void initializeBuilder() {
        final String packageName = this.context.getPackageName();

        // If needed, a custom (remote) view for the notification shade
        if (this.notificationView == null) {
            // The layout and its click intent are set up once; later updates only change the
            // contents of this view.
            this.notificationView = new RemoteViews(packageName, this.layoutMxAudioNotificationResId);

            Intent buttonPlayIntent = new Intent(this.context, AudioIntentReceiver.class);
            buttonPlayIntent.setAction(MediaConstants.ACTION_PLAY_PAUSE);

            PendingIntent buttonPlayPendingIntent = PendingIntent.getBroadcast(this.context, 0, buttonPlayIntent, 0);

            this.notificationView.setOnClickPendingIntent(this.idNotificationButtonPlayResId, buttonPlayPendingIntent);
        }

        // The button part of this is always needed.
        this.notificationView.setImageViewResource(
            this.idNotificationButtonPlayResId,
            this.playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play
        );

        this.notificationView.setTextViewText(this.idNotificationTextTitleResId, this.trackTitle);

        this.notificationView.setTextViewText(this.idNotificationTextArtistResId, this.trackArtist);

        // Artwork needs a bit of processing; it is only decoded when it changed.
        boolean isUpdateArtwork = (this.trackArtwork != this.newTrackArtwork);
        // Identity, not content, decides a change: a new array with the same bytes is decoded
        // again, while the same array passed again is skipped. This is stored before decoding, so
        // a failed decode is not retried until a different array arrives.
        this.trackArtwork = this.newTrackArtwork;

        Bitmap artworkBitmap = null;
        if (isUpdateArtwork && this.trackArtwork != null) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();

                options.inJustDecodeBounds = false;
                // Values above 1 shrink the decoded bitmap; 4 gives a quarter of the width and
                // height, one sixteenth of the pixels.
                options.inSampleSize = this.newSampleSize;

                artworkBitmap = BitmapFactory.decodeByteArray(trackArtwork, 0, trackArtwork.length, options);
            } catch(Throwable t) {
            }
        }

        // The view is reused between updates, so unchanged artwork keeps the bitmap set earlier.
        // If decoding fails with non-null bytes, neither branch runs and the previous image stays.
        if (isUpdateArtwork && artworkBitmap != null) {
            // track artwork provided in metadata and updated from last time
            this.notificationView.setImageViewBitmap(this.idNotificationArtworkResId, artworkBitmap);
        } else if (this.trackArtwork == null) {
            // track artwork not provided in metadata; use default image
            this.notificationView.setImageViewResource(this.idNotificationArtworkResId, this.drawableArtworkResId);
        }

        // Create notification builder once and reuse it on later updates.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.context, CHANNEL_ID);
        }

        StringBuilder tickerText = new StringBuilder();
        tickerText.append(this.trackTitle);
        // The ticker reads "Title - Artist", and just "Title" when the artist is empty.
        if (this.trackArtist != null && this.trackArtist.length() > 0) {
            tickerText.append(" - ");
            tickerText.append(this.trackArtist);
        }

        // The notification is ongoing only while playing; once paused, the user can swipe it away.
        notificationBuilder
            .setSmallIcon(this.drawableIconPlaybackResId)
            .setTicker(tickerText.toString())
            .setOngoing(this.playing)
            .setContentTitle(this.trackTitle)
            .setContentText(this.trackArtist)
            .setContent(this.notificationView);

        // Intent that opens UI when user clicks on notification
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            Intent openUiIntent = pm.getLaunchIntentForPackage(packageName);

            notificationBuilder.setContentIntent(
                PendingIntent.getActivity(context.getApplicationContext(), 0, openUiIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            );
        }

        // Action to be done when user dismisses the notification
        if (this.playing) {
            // Nothing is needed while playing, because an ongoing notification cannot be
            // dismissed.
            this.notificationBuilder.setDeleteIntent(null);
        } else {
            // Dismissing a paused notification sends STOP. Its action differs from PLAY_PAUSE, so
            // request code 0 still yields a separate PendingIntent.
            Intent stopIntent = new Intent(this.context, AudioIntentReceiver.class);
            stopIntent.setAction(MediaConstants.ACTION_STOP);
            this.notificationBuilder.setDeleteIntent(
                PendingIntent.getBroadcast(this.context, 0, stopIntent, 0)
            );
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setService(Service service) {
        this.service= service;
    }

    void setTrackTitle(String trackTitle) {
        this.trackTitle = trackTitle;
    }

    void setTrackArtist(String trackArtist)
    {
        this.trackArtist = trackArtist;
    }

    // A sample size of zero or less keeps the previous one.  Default is
    // no-scaling (1:1).
    void setTrackArtwork(byte[] trackArtwork, int sampleSize) {
        this.newTrackArtwork = trackArtwork;
        if (sampleSize > 0) {
            this.newSampleSize = sampleSize;
        }
    }

    public void setPlaying(boolean playing)
    {
        this.playing = playing;
    }

    public int getMode()
    {
        return this.mode;
    }

    public void update()
    {
        // The ids must be resolved before the builder uses them. update() needs both the context
        // and the service to be set.
        setResourceIdentifiers(this.context);

        // Build / instantiate notification
        initializeBuilder();

        // Obtain notification manager
        NotificationManager manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        // For API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later, a notification posted to a channel that does not exist is not
            // shown.
            createNotificationChannel(manager);
        }

        // Create notification from builder
        Notification notification = this.notificationBuilder.build();

        switch (this.mode) {
        // Update a standard notification
        case 2:
            // Mode 2 never holds the foreground. Passing false leaves the notification visible.
            this.service.stopForeground(false);
            break;
        // Update a notification required for foregrounds services
        default:
            if (this.playing) {
                // The same id is used here, in notify and in cancel, so all of them refer to
                // one notification.
                this.service.startForeground(MediaConstants.AUDIO_PLAYER_NOTIFICATION_ID, notification);
            } else {
                // Pausing leaves the foreground but keeps the notification visible, so the
                // controls stay available. The notify below then refreshes it.
                this.service.stopForeground(false);
            }
            break;
        }

        // If notification manager available, use it to update notification
        if (manager != null) {
            manager.notify(MediaConstants.AUDIO_PLAYER_NOTIFICATION_ID, notification);
        }
    }

    public void cancel() {

        NotificationManager manager;

        // Remove notification from view using notification manager
        if (context != null) {
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // If notification manager is available, use it to cancel notification
            if (manager != null) {
                manager.cancel(MediaConstants.AUDIO_PLAYER_NOTIFICATION_ID);
            }
        }

        // If we have a valid handle to the requesting service, stop it from foreground
        if (this.service != null) {
            // true also removes the notification shown by startForeground.
            this.service.stopForeground(true);
        }

        // Detach notification handles and release
        this.notificationView = null;
        // Clearing these makes the next update build a new view, which attaches the play/pause
        // click intent again.
        this.notificationBuilder = null;

        // Clear object attributes that were made available for last update
        this.trackTitle = null;
        this.trackArtist = null;
        // newTrackArtwork is kept, so the next update sees a change from null and decodes the
        // artwork again into the fresh view.
        this.trackArtwork = null;
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private static void createNotificationChannel(NotificationManager notificationManager) {

        // Only create the channel if it does not exist yet
        if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            final NotificationChannel notificationChannel =
                new NotificationChannel(CHANNEL_ID, "Player", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("Show player controls");

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
