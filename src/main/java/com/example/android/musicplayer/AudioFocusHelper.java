package com.example.android.musicplayer;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons music audio focus and passes focus changes on to a MusicFocusable.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private AudioManager audioManager;
    private MusicFocusable focusable;

    public AudioFocusHelper(Context context, MusicFocusable focusable) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.focusable = focusable;
    }

    /** Requests full focus on the music stream. Returns true when it was granted. */
    public boolean requestFocus() {
        // Passing this as the listener is what routes later focus changes to onAudioFocusChange.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** Gives focus back. Returns true when the request succeeded. */
    public boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        // With no focusable there is no one to tell, so every focus change is dropped.
        if (focusable == null) {
            return;
        }

        switch (focusChange) {

            case AudioManager.AUDIOFOCUS_GAIN:
                focusable.onGainedAudioFocus();
                break;

            // Permanent and transient losses are handled alike: playback stops rather than ducks.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusable.onLostAudioFocus(false);
                break;

            // Only this kind of loss lets playback go on at a lowered volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusable.onLostAudioFocus(true);
                break;

            // Any other value changes nothing.
            default:
                break;

        }

    }

}
