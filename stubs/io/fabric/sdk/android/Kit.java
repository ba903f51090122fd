// Stand-in for the Fabric SDK (not served): the base type of the kits that Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    /** Called by Fabric.with once for each kit it is given. */
    protected abstract void onStart(Context context);
}
