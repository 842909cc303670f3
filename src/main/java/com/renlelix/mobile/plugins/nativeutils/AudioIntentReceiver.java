package com.renlelix.mobile.plugins.nativeutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

/*
 * Turns media button clicks and audio control intents into
 * local order broadcasts for the background audio
 */
public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = null;
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        switch(intent.getAction()) {
            // The noisy intent is accepted but produces no order.
            case "android.media.AUDIO_BECOMING_NOISY":
                // Nothing to do
                break;
            // The plugin's own STOP passes through unchanged, while PLAY_PAUSE is sent on as
            // TOGGLE_PLAYBACK.
            case "com.renlelix.mobile.plugins.nativeutils.action.STOP":
                action = "com.renlelix.mobile.plugins.nativeutils.action.STOP";
                break;
            case "com.renlelix.mobile.plugins.nativeutils.action.PLAY_PAUSE":
                action = "com.renlelix.mobile.plugins.nativeutils.action.TOGGLE_PLAYBACK";
                break;
            case "android.intent.action.MEDIA_BUTTON":
                KeyEvent event = null;
                try {
                    // Missing extras or a missing key event end here with event still null.
                    event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                }
                catch(Throwable ignore) {}
                // Only ACTION_DOWN is handled. Otherwise one press would send an order on both key
                // down and key up, toggling twice.
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // A headset hook press behaves like play/pause.
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            action = "com.renlelix.mobile.plugins.nativeutils.action.TOGGLE_PLAYBACK";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            action = "com.renlelix.mobile.plugins.nativeutils.action.PLAY";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            action = "com.renlelix.mobile.plugins.nativeutils.action.PAUSE";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            action = "com.renlelix.mobile.plugins.nativeutils.action.STOP";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            action = "com.renlelix.mobile.plugins.nativeutils.action.SKIP";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            action = "com.renlelix.mobile.plugins.nativeutils.action.REWIND";
                            break;
                    }
                }
                break;
        }
        if (action != null) {
            // Every mapped input becomes one ORDER broadcast carrying the action under ORDER_KEY.
            // Unmapped keys send nothing.
            Intent backgroundIntent = new Intent("com.renlelix.mobile.plugins.nativeutils.action.ORDER");
            backgroundIntent.putExtra("com.renlelix.mobile.plugins.nativeutils.action.ORDER_KEY", action);
            localBroadcastManager.sendBroadcast(backgroundIntent);
        }
    }
}
