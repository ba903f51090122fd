// Stand-in for the Fabric SDK (not served): Application calls Fabric.with(Context, Kit...) to start
// crash reporting. This starts each kit once per process and keeps them.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class Fabric {

    private static Fabric singleton;

    private final List<Kit> kits = new ArrayList<>();

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                kit.onStart(context.getApplicationContext());
                singleton.kits.add(kit);
            }
            Timber.d("Fabric started with %d kit(s)", kits.length);
        }
        return singleton;
    }
}
