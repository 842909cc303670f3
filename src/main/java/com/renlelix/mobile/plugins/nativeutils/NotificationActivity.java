package com.renlelix.mobile.plugins.nativeutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by tapping a push notification posted by FCMService: hands the message to NativeUtils,
 * brings the app to the front and closes.
 */
public final class NotificationActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the page is not ready yet, NativeUtils keeps the message until registerForPush
        NativeUtils.onReceiveRemoteNotification(getIntent().getBundleExtra("pushBundle"));
        launchApp(this);
        // Finishing after the launch leaves only the app's own activity in front.
        finish();
    }

    /**
     * Starts the package's launch activity; the flags bring a running instance to the front
     * instead of stacking a new one.
     */
    static void launchApp(Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Null when the package declares no launcher activity; then nothing is started.
        if (launchIntent != null) {
            // NEW_TASK lets a Context that is not an activity start it; REORDER_TO_FRONT and
            // SINGLE_TOP reuse the running instance.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(launchIntent);
        }
    }
}
