/*
 * Turns media-button key presses and the plugin's own stop and play/pause intents into one local
 * broadcast with action ACTION_ORDER, which carries the chosen order string. onReceive picks an
 * order from the intent's action and, for media buttons, from the key code. Audio-becoming-noisy
 * intents, key-up events and unmapped keys leave the order null, so nothing is broadcast.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

/*
 * Turns media button clicks and audio control intents into
 * local order broadcasts for the background audio
 */
public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stays null unless a case below sets it, and null means no broadcast is sent.
        String order = null;
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        switch(intent.getAction()) {
            case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                // Nothing to do
                break;
            case MediaConstants.ACTION_STOP:
                order = MediaConstants.ORDER_STOP;
                break;
            case MediaConstants.ACTION_PLAY_PAUSE:
                order = MediaConstants.ORDER_TOGGLE_PLAYBACK;
                break;
            case Intent.ACTION_MEDIA_BUTTON:
                KeyEvent event = null;
                try {
                    // If getExtras is null the call throws a NullPointerException, and if the
                    // extra is not a KeyEvent the cast throws a ClassCastException; the catch
                    // swallows both and leaves event null.
                    event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                }
                catch(Throwable ignore) {}
                // Only key-down is handled, so a press that arrives as a down event and an up
                // event sends one order, not two.
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // A headset hook press is treated the same as play/pause and toggles
                        // playback.
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            order = MediaConstants.ORDER_TOGGLE_PLAYBACK;
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            order = MediaConstants.ORDER_PLAY;
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            order = MediaConstants.ORDER_PAUSE;
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            order = MediaConstants.ORDER_STOP;
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            order = MediaConstants.ORDER_SKIP;
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            order = MediaConstants.ORDER_REWIND;
                            break;
                    }
                }
                break;
        }
        if (order != null) {
            // Every mapped input becomes one ORDER broadcast carrying the order under ORDER_KEY.
            // Unmapped keys send nothing.
            Intent backgroundIntent = new Intent(MediaConstants.ACTION_ORDER);
            backgroundIntent.putExtra(MediaConstants.ACTION_ORDER_KEY, order);
            localBroadcastManager.sendBroadcast(backgroundIntent);
        }
    }
}
