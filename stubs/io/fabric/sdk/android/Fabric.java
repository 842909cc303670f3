/*
 * Stand-in for Fabric, which is not served here: Fabric.with logs (tag "Fabric") the app
 * identifier and the package name the context reports while it starts, then starts each kit.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    private static final String TAG = "Fabric";

    private final Context context;
    private final String appIdentifier;
    private final Kit[] kits;

    private Fabric(Context context, String appIdentifier, Kit[] kits) {
        this.context = context;
        this.appIdentifier = appIdentifier;
        this.kits = kits;
    }

    /** Starts the given instance and its kits (each application start calls this once). */
    public static Fabric with(Fabric fabric) {
        // Fabric keeps only the first instance; this stub starts the kits again on every call.
        Log.i(TAG, "Starting Fabric for app identifier " + fabric.appIdentifier
                + ", package " + fabric.context.getPackageName());
        for (Kit kit : fabric.kits) {
            kit.onStart(fabric.context);
        }
        return fabric;
    }

    public static final class Builder {
        private final Context context;
        private String appIdentifier;
        private Kit[] kits = new Kit[0];

        public Builder(Context context) {
            this.context = context;
        }

        public Builder appIdentifier(String appIdentifier) {
            this.appIdentifier = appIdentifier;
            return this;
        }

        public Builder kits(Kit... kits) {
            this.kits = kits;
            return this;
        }

        public Fabric build() {
            return new Fabric(context, appIdentifier, kits);
        }
    }
}
