/*
 * Static pass-throughs that unwrap a RemoteControlClientCompat and register or unregister its
 * platform client with the given AudioManager; no state is kept here.
 */
package com.example.android.musicplayer;

import android.media.AudioManager;

/**
 * Registers and unregisters a RemoteControlClientCompat with the AudioManager.
 */
public class RemoteControlHelper {

    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
        audioManager.registerRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
    }

    public static void unregisterRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
        // Passing the same wrapper as at registration yields the same platform client, since the
        // wrapper sets its client only in the constructor.
        audioManager.unregisterRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
    }

}
