/*
 * Receives Firebase data messages and, when the showMessages preference allows, turns each into
 * either a system notification (app in background or inactive) or a direct call into NativeUtils
 * (app in foreground). Duplicate deliveries are dropped by checking the message's "id" against the
 * last three ids, kept in memory and persisted newline-joined in a private SharedPreferences file
 * that also holds the showMessages flag. Notification resources are looked up on the first
 * notification and cached in fields. The "background" extra records which path a message took.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public final class FCMService extends FirebaseMessagingService {
	private static final String SHOW_MESSAGES_KEY = "showMessages";
	private static final String PREVIOUS_IDS_KEY = "previousIds";
	private static final String SHARED_PREFS_FILE = "GCMFile";
	
    /**
     * Set once the fields below are filled, so resource lookups run only on the first notification
     * per service instance.
     */
    private boolean areResourceIdentifersSet = false;
    private String appName = null;
    private int smallIconId = 0;
    private Bitmap appIconBitmap = null;
    private int largeIconWidth = 0;
    private int largeIconHeight = 0;
    /**
     * Loaded lazily by getPreviousIds; null until first use.
     */
    private ArrayList<String> previousIds = null;
    
	@Override
	public void onMessageReceived(RemoteMessage message) {
		Map<String, String> data = message.getData();
		// Messages without data, or while showMessages is off, are ignored entirely.
		if (data.size() > 0 && isShowMessages()) {
	        Bundle extras = new Bundle();
	        for (Map.Entry<String, String> entry : data.entrySet()) {
	            extras.putString(entry.getKey(), entry.getValue());
	        }
			
			// Check whether we have seen this message before and then store it
			try {
				String id = extras.getString("id");
				// Any failure during the check is ignored and the message is still delivered.
				ArrayList<String> myPreviousIds = getPreviousIds();
				for (String prevId : myPreviousIds) {
					if (prevId.equals(id)) {
						return;
					}
				}
				// Keeps at most three ids: with a, b, c stored, a new d drops a and leaves b, c,
				// d.
				while (myPreviousIds.size() >= 3) {
					myPreviousIds.remove(0);
				}
				myPreviousIds.add(id);
				setPreviousIds(myPreviousIds);
			} catch (Throwable t) {}
			
			// In the background show a notification, otherwise hand the message to NativeUtils directly
	        if (NativeUtils.isInBackground() || ! NativeUtils.isActive()) {
				extras.putInt("background", 1);
	        	
				String message_text = extras.getString("message");
				// A background message without text produces no notification and is not delivered
				// any other way.
				if (message_text != null && message_text.length() > 0) {
					createNotification(getApplicationContext(), extras);
				}
	        }
	        else {
				extras.putInt("background", 0);
	        	NativeUtils.onReceiveRemoteNotification(extras);
	        }
		}
	}
	
	private ArrayList<String> getPreviousIds() {
		if (previousIds == null) {
			try {
		        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
				// An empty stored string splits into an empty list.
				previousIds = new ArrayList<String>(Arrays.asList(TextUtils.split(settings.getString(PREVIOUS_IDS_KEY, ""), "\n")));
			} catch (Throwable t) {
				previousIds = new ArrayList<String>(3);
			}
		}
		return previousIds;
	}
	
	private void setPreviousIds(ArrayList<String> ids) {
		try {
	        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        // Kept in order, oldest first, so the oldest id is the one dropped after reloading.
	        editor.putString(PREVIOUS_IDS_KEY, TextUtils.join("\n", ids));
	        // commit writes synchronously, so the ids are stored before the message is shown.
	        editor.commit();
	        previousIds = ids;
		} catch (Throwable t) {
		}
	}
	
	/**
	 * Static so any Context can set it; writes to the same file isShowMessages reads.
	 */
	public static void setShowMessages(Context ctx, boolean showMessages) {
		try {
	        SharedPreferences settings = ctx.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putBoolean(SHOW_MESSAGES_KEY, showMessages);
	        editor.commit();
		} catch (Throwable t) {
		}
	}
	   
	private boolean isShowMessages() {
		try {
	        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
			// Off until setShowMessages(true) is called; if reading the preference throws,
			// messages are shown.
			return settings.getBoolean(SHOW_MESSAGES_KEY, false);
		} catch (Throwable t) {
		}
		return true;
	}
	
	public void createNotification(Context context, Bundle data) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Without a NotificationManager nothing is posted.
        if (notificationManager == null) {
        	return;
        }
        
        if (! areResourceIdentifersSet) {
            appName = String.valueOf(getPackageManager().getApplicationLabel(getApplicationInfo()));
            
            final Resources res = context.getResources();
            smallIconId = res.getIdentifier("ic_action_notification", "drawable", context.getPackageName());
            try {
	    		int appIconId = res.getIdentifier("icon", "drawable", context.getPackageName());
	    		appIconBitmap = BitmapFactory.decodeResource(res, appIconId);
            }
            catch (Throwable t) {
        		appIconBitmap = null;
            }
            largeIconWidth = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
            largeIconHeight = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
            areResourceIdentifersSet = true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NativeUtils.createNotificationChannel(notificationManager);
        }
        
        Intent notificationIntent = new Intent(this, NotificationActivity.class);
        // Reuse the existing Activity instance instead of stacking a new one
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("pushBundle", data);
      
	    int notId = 0;
	    try {
	    	// A missing or non-numeric notId gives 0, so such pushes replace one another's
	    	// notification.
	    	notId = Integer.parseInt(data.getString("notId"));
	    } catch (Throwable t) {}
        // The notification id is the request code, so each notification keeps its own push's
        // extras; FLAG_UPDATE_CURRENT gives a reused id the latest push's.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        int defaults;
        try {
            // A numeric "defaults" entry overrides the notification defaults, e.g. "0" turns off
            // sound, vibration and lights; otherwise DEFAULT_ALL applies.
            defaults = Integer.parseInt(data.getString("defaults"));
        } catch (Throwable t) {
            defaults = Notification.DEFAULT_ALL;
        }

        // The title is always the app label; the push's "title" only feeds the ticker.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NativeUtils.CHANNEL_ID)
            .setDefaults(defaults)
            .setSmallIcon(smallIconId)
            .setWhen(System.currentTimeMillis())
            .setContentTitle(appName)
	        .setTicker(data.getString("title"))
            .setContentIntent(contentIntent)
            .setAutoCancel(true);
	    
	    // Set the large icon
		if (appIconBitmap != null) {
			try {
		        // The cached bitmap is scaled anew for each notification.
		        Bitmap largeIcon = Bitmap.createScaledBitmap(appIconBitmap, largeIconWidth, largeIconHeight, false);
		        notificationBuilder.setLargeIcon(largeIcon);
			} catch (Throwable t) {}
		}
	    
		// Set the content text
		String contentText = data.getString("message");
	    if (contentText == null) {
	    	contentText = "<missing message content>";
	    }
	    notificationBuilder.setContentText(contentText);
		
		// Set the number of messages, if provided
		try {
	    	// "msgcnt" sets the notification number only when it parses as an integer.
	    	notificationBuilder.setNumber(Integer.parseInt(data.getString("msgcnt")));
		} catch (Throwable t) {}
	    
	    // Show the notification
	    notificationManager.notify(appName, notId, notificationBuilder.build());
	}

}
