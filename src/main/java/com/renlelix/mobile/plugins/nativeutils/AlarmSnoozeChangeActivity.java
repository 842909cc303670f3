package com.renlelix.mobile.plugins.nativeutils;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/*
 * Launched by the view and change button
 * of snooze control
 */
public final class AlarmSnoozeChangeActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = this.getWindow();
        // These flags let the activity show over the lock screen and wake the display when
        // launched from the snooze control.
        w.addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        w.addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        w.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        w.addFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // The application context is passed so that nothing keeps a reference to this short-lived
        // activity.
        NativeUtils.onSnoozeControl(getApplicationContext(), getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        // This activity only forwards the snooze control event,
        // so it closes right away
        this.finish();
    }
}
