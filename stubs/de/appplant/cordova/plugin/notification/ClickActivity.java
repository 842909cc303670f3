/*
 * Stand-in for the local-notification plugin fork's click handler, which is not available here:
 * a tap on a posted alarm notification hands the alarm to NativeUtils (read by
 * hasLocalNotification on the next launch check) and opens the app. It shows nothing itself.
 */
package de.appplant.cordova.plugin.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renlelix.mobile.plugins.nativeutils.NativeUtils;

public class ClickActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeUtils.onReceiveAlarmNotification(
                Notification.fromJson(this, getIntent().getStringExtra(Notification.EXTRA_OPTIONS)));
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(launchIntent);
        }
        finish();
    }
}
