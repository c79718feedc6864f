// Stand-in for Fabric (io.fabric.sdk.android:fabric), which no registry serves here. There is no
// reporting service to start, so the kits are only written to the log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

    private Fabric() {
    }

    /**
     * Only logs the kits, whereas Fabric initializes them.
     */
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "kit " + kit.getClass().getSimpleName() + " has no service here");
        }
    }
}
