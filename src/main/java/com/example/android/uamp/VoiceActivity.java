/*
 * onCreate builds a MediaBrowserCompat for MusicService only for a play-from-search intent and
 * keeps that intent's extras, onStart connects it, and the connection callback sets a media
 * controller from the session token and calls playFromSearch with the query and those extras. Any
 * other intent finishes in onCreate, and the callback finishes after forwarding even when
 * forwarding throws.
 */
package com.example.android.uamp;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;

/*
 * Forwards a play-from-search intent to the music service
 * through a media browser connection, then finishes.
 */
public class VoiceActivity extends Activity
{
    private MediaBrowserCompat mMediaBrowser = null;
    private Bundle mVoiceSearchParams = null;

    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback =
            new MediaBrowserCompat.ConnectionCallback()
    {
        @Override
        public void onConnected()
        {
            try
            {
                // With no extras, nothing is sent, but the activity still disconnects and
                // finishes.
                if(mVoiceSearchParams != null)
                {
                    final String query =
                            mVoiceSearchParams.getString(
                                    SearchManager.QUERY);

                    MediaControllerCompat mediaController = new MediaControllerCompat(
                            VoiceActivity.this, mMediaBrowser.getSessionToken());
                    MediaControllerCompat.setMediaController(VoiceActivity.this,
                            mediaController);

                    MediaControllerCompat.getMediaController(VoiceActivity.this)
                            .getTransportControls().playFromSearch(query,
                                mVoiceSearchParams);

                    // Cleared so that a later onConnected on this browser sends nothing again.
                    mVoiceSearchParams = null;
                }
            }
            catch(Throwable ignore)
            { }

            // Finishing comes after the try, so a failed send still closes the activity.
            runOnUiThread(new FinishTask());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The null check comes first because getAction can return null.
        if (intent.getAction() != null &&
                intent.getAction().equals(
                        MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH))
        {
            mMediaBrowser = new MediaBrowserCompat(this,
                    new ComponentName(this, MusicService.class),
                    mConnectionCallback,
                    null);
            mVoiceSearchParams = intent.getExtras();
        }
        else
        {
            finish();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The browser is null when onCreate already finished on a non-search intent.
        if(mMediaBrowser != null)
        {
            mMediaBrowser.connect();
        }
    }

    private final class FinishTask
            implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                // A disconnect error is ignored, so finish is always reached.
                mMediaBrowser.disconnect();
            }
            catch(Throwable ignore)
            { }
            finish();
        }
    }
}
