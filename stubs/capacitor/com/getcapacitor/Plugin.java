// Stand-in for Capacitor's Android runtime (see Bridge): the base class of a native plugin.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    protected Bridge bridge;

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    /** Called by the bridge when its activity is destroyed. */
    protected void handleOnDestroy() {
    }
}
