package com.renlelix.mobile.plugins.nativeutils;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by tapping a download notification posted by DownloadReceiver: tells NativeUtils the app
 * was opened from a download, brings the app to the front and closes.
 */
public final class DownloadActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeUtils.onReceiveDownloadNotification();
        NotificationActivity.launchApp(this);
        // Finishing at once leaves no blank activity of its own over the app it has just brought
        // up.
        finish();
    }
}
