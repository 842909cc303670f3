package com.example.android.musicplayer;

/**
 * Implemented by whoever plays music, to hear when audio focus is gained or lost.
 */
public interface MusicFocusable {

    /** Audio focus was gained; playback may go on at normal volume. */
    void onGainedAudioFocus();

    /**
     * Audio focus was lost.
     *
     * @param canDuck true when playback may go on at a lowered volume, false when it should stop.
     */
    void onLostAudioFocus(boolean canDuck);

}
