/*
 * Stand-in for Fabric's Kit, which is not available here: a service that Fabric.with starts.
 */
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    /** Called once by Fabric.with with the context Fabric was built with. */
    protected abstract void onStart(Context context);
}
