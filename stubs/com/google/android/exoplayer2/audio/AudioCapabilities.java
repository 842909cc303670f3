// Stand-in for ExoPlayer 2.8's AudioCapabilities, which is not available here: the encodings and
// channel count that the HDMI audio output takes, read from the HDMI audio plug broadcast.
package com.google.android.exoplayer2.audio;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;

import java.util.Arrays;

public final class AudioCapabilities {
    private final int[] supportedEncodings;
    private final int maxChannelCount;

    private AudioCapabilities(int[] supportedEncodings, int maxChannelCount) {
        // Kept as passed, unlike ExoPlayer, which stores a sorted copy; reordered encodings
        // compare unequal here.
        this.supportedEncodings = supportedEncodings;
        this.maxChannelCount = maxChannelCount;
    }

    /** From an HDMI audio plug broadcast; 16-bit PCM on 8 channels when nothing is plugged in. */
    static AudioCapabilities fromIntent(Intent intent) {
        if (intent == null || intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 0) {
            return new AudioCapabilities(new int[]{AudioFormat.ENCODING_PCM_16BIT}, 8);
        }
        return new AudioCapabilities(intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS),
                intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 0));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AudioCapabilities
                && Arrays.equals(supportedEncodings, ((AudioCapabilities) other).supportedEncodings)
                && maxChannelCount == ((AudioCapabilities) other).maxChannelCount;
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(supportedEncodings) + maxChannelCount;
    }

    @Override
    public String toString() {
        return "AudioCapabilities[maxChannelCount=" + maxChannelCount
                + ", supportedEncodings=" + Arrays.toString(supportedEncodings) + "]";
    }
}
