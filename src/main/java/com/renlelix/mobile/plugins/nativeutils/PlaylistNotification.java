/*
 * Looks up, by name, the notification drawable and layout resource ids in the context's package
 * and caches them in fields. The lookup runs once: after that the flag keeps the stored ids,
 * including any that came back as 0 because the resource was not found.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.app.Service;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

public class PlaylistNotification {
    private Context context = null;
    private Service service = null;
    private NotificationCompat.Builder notificationBuilder = null;
    private RemoteViews minimalView = null;
    private RemoteViews expandedView = null;
    /**
     * Set once the lookup has run, whether or not each resource was found.
     */
    private boolean areResourceIdentifersSet = false;

    private int drawableIconPlaybackResId = 0;
    private int drawableArtworkResId = 0;
    private int layoutPlaylistNotificationResId = 0;
    private int layoutPlaylistExpandNotificationResId = 0;

    /**
     * With a null context, nothing changes and the flag stays false, so a later call can still try
     * again.
     */
    private void setResourceIdentifiers(Context context) {
        if(!this.areResourceIdentifersSet && context != null) {
            Resources res = context.getResources();
            String pkgName = context.getPackageName();
            this.drawableIconPlaybackResId = res.getIdentifier("ic_action_notification", "drawable", pkgName);
            // getIdentifier returns 0 when no such resource exists, and that triggers the fallback
            // name.
            if(this.drawableIconPlaybackResId == 0) {
                this.drawableIconPlaybackResId = res.getIdentifier("mx_audio_icon", "drawable", pkgName);
            }
            this.drawableArtworkResId = res.getIdentifier("mx_audio_artwork", "drawable", pkgName);
            this.layoutPlaylistNotificationResId = res.getIdentifier("playlist_notification", "layout", pkgName);
            this.layoutPlaylistExpandNotificationResId = res.getIdentifier("playlist_expand_notification", "layout", pkgName);
            // Because the flag is set even when some ids are 0, missing resources are never looked
            // up again.
            this.areResourceIdentifersSet = true;
        }
    }
}
