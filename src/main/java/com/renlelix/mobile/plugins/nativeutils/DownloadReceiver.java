/*
 * Reacts to DownloadManager broadcasts: a finished download raises a notification naming it, and a
 * click on the system download notification brings the app up when NativeUtils is in the
 * background or inactive. createNotification reads the download's row from DownloadManager to
 * choose the text, builds a notification that opens DownloadActivity, and posts it tagged with the
 * app's label and keyed by the download id.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class DownloadReceiver extends BroadcastReceiver {
    private static final String NOTIFICATION_PREFIX = "Download Complete";

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                createNotification(context, intent);
                break;

            case DownloadManager.ACTION_NOTIFICATION_CLICKED:
                // If we are in background mode, we are not really running, so let NativeUtils know it has been selected
                if (NativeUtils.isInBackground() || ! NativeUtils.isActive()) {
                    NativeUtils.onReceiveDownloadNotification();

                    PackageManager pm = context.getPackageManager();
                    // NativeUtils is told first, then the package's own launch intent starts the
                    // app.
                    Intent launchIntent = pm.getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
                    context.startActivity(launchIntent);
                }
                break;
        }
    }

    private void createNotification(Context context, Intent intent) {
        // 0 when the broadcast carries no download id.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(query);
        String msg = null;
        // An unknown id gives an empty cursor, and the message ends up as an empty string.
        if (cursor.moveToFirst()) {
            // Prefer the description, then the title, then the URI
            String downloadTitle = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
            if (downloadTitle == null || downloadTitle.isEmpty()) {
                downloadTitle = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
            }
            if (downloadTitle == null || downloadTitle.isEmpty()) {
                downloadTitle = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
            }

            msg = downloadTitle;
        }
        cursor.close();

        if (msg == null) {
            msg = "";
        }

        String appName = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();

        Resources res = context.getResources();
        // Looked up by name at runtime from the host app's resources; 0 if no such drawable
        // exists.
        int smallIconId = res.getIdentifier("ic_action_notification", "drawable", context.getPackageName());
        
        Intent notificationIntent = new Intent(context, DownloadActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing DownloadActivity instead of stacking
        // another.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means all download notifications share one
        // PendingIntent, refreshed each time.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // The ticker reads e.g. "Download Complete - report.pdf", or just the prefix when no name
        // was found.
        StringBuilder message = new StringBuilder(NOTIFICATION_PREFIX);
        if (msg != null && msg.length() > 0) {
            message.append(" - ").append(msg);
        }
        
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels are required from Android O, so the channel is ensured before the builder
        // refers to CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NativeUtils.createNotificationChannel(notificationManager);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NativeUtils.CHANNEL_ID)
        .setDefaults(Notification.DEFAULT_ALL)
        .setSmallIcon(smallIconId)
        .setWhen(System.currentTimeMillis())
        .setTicker(message.toString())
        .setContentTitle(NOTIFICATION_PREFIX)
        .setContentText(msg)
        .setContentIntent(contentIntent)
        .setAutoCancel(true);
        
        Bitmap largeIcon = null;
        try {
            int appIconId = res.getIdentifier("icon", "drawable", context.getPackageName());
            // A missing or undecodable icon yields null and the notification simply has no large
            // icon.
            Bitmap icon = BitmapFactory.decodeResource(res, appIconId);
            if (icon != null) {
                int largeIconWidth = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
                int largeIconHeight = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
                // Scaled to the platform's large-icon dimensions.
                largeIcon = Bitmap.createScaledBitmap(icon, largeIconWidth, largeIconHeight, false);
                notificationBuilder.setLargeIcon(largeIcon);
            }
        }
        catch (Throwable t) {
        }
		// Tagged with the app label and keyed by the download id narrowed to int, so each download
		// gets its own notification.
		notificationManager.notify(appName, (int) downloadId, notificationBuilder.build());
    }
}
