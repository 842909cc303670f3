package com.raldedor.player;

import android.view.KeyEvent;

import com.renlelix.mobile.plugins.nativeutils.NativeUtils;

/**
 * Activity whose key events go to the NativeUtils plugin first, falling back to the inherited
 * dispatch.
 */
public final class CordovaApp extends MainActivity {
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A null result means the plugin did not handle the event.
        Boolean result = NativeUtils.dispatchKeyEvent(appView, event);
        // Unboxing a null result would throw, so null is tested before falling back.
        return result != null ? result : super.dispatchKeyEvent(event);
    }
}
