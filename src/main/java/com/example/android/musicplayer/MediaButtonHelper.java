/*
 * Two static pass-throughs that hand a receiver component to the given AudioManager for media
 * button broadcasts and later take it back; nothing is kept between calls.
 */
package com.example.android.musicplayer;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Registers and unregisters the receiver of media button broadcasts.
 */
public class MediaButtonHelper {

    public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }

    public static void unregisterMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        audioManager.unregisterMediaButtonEventReceiver(receiver);
    }

}
