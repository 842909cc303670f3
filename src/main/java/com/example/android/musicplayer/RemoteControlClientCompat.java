package com.example.android.musicplayer;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * Wraps the platform RemoteControlClient that drives the lock-screen and remote playback
 * controls.
 */
public class RemoteControlClientCompat {

    /**
     * Created once in the constructor and never replaced, so every editor and registration refers
     * to the same platform client.
     */
    private RemoteControlClient remoteControlClient;

    /**
     * @param mediaButtonIntent Broadcast sent when a remote control button is pressed.
     */
    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        // The intent is fired for each remote control button press for as long as this client is
        // registered.
        this.remoteControlClient = new RemoteControlClient(mediaButtonIntent);
    }

    /** Returns the platform client, for registering it with the AudioManager. */
    public RemoteControlClient getActualRemoteControlClient() {
        return remoteControlClient;
    }

    /** Sets one of the RemoteControlClient.PLAYSTATE_* values. */
    public void setPlaybackState(int state) {
        remoteControlClient.setPlaybackState(state);
    }

    /** Sets a mask of RemoteControlClient.FLAG_KEY_MEDIA_* values. */
    public void setTransportControlFlags(int transportControlFlags) {
        remoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    /**
     * Starts a metadata edit. Nothing is shown until apply is called on the editor.
     *
     * @param startEmpty true to drop all previous metadata.
     */
    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        // Each call wraps a fresh platform editor; with startEmpty false, earlier metadata is kept
        // and only the keys put here change.
        return new MetadataEditorCompat(remoteControlClient.editMetadata(startEmpty));
    }

    /**
     * Chainable editor over RemoteControlClient.MetadataEditor.
     */
    public class MetadataEditorCompat {

        /**
         * Every put writes into this editor and returns this wrapper, so calls chain up to apply.
         */
        private RemoteControlClient.MetadataEditor editor;

        /**
         * Private, so editors come only from editMetadata and always belong to one client.
         */
        private MetadataEditorCompat(RemoteControlClient.MetadataEditor editor) {
            this.editor = editor;
        }

        /** Key is a MediaMetadataRetriever.METADATA_KEY_* text key. */
        public MetadataEditorCompat putString(int key, String value) {
            editor.putString(key, value);
            return this;
        }

        /** Key is a MediaMetadataRetriever.METADATA_KEY_* numeric key, e.g. the duration. */
        public MetadataEditorCompat putLong(int key, long value) {
            editor.putLong(key, value);
            return this;
        }

        /** Key is MetadataEditor.BITMAP_KEY_ARTWORK (100). A null bitmap clears the artwork. */
        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            editor.putBitmap(key, bitmap);
            return this;
        }

        /** Sends the edited metadata to the remote controls. */
        public void apply() {
            // Until this runs, none of the puts reach the remote controls.
            editor.apply();
        }

    }

}
