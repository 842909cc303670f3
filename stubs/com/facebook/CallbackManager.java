/*
 * Stand-in for the Facebook SDK's CallbackManager, which is not available here: the stand-in
 * sign-in opens no activity, so there is never an activity result to take.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            // Always false here, whereas the SDK's manager returns true for results of its own
            // request codes.
            return (requestCode, resultCode, data) -> false;
        }
    }
}
