/*
 * Stand-in for Capacitor's Plugin (com.capacitorjs:core is not served by the registries here):
 * the base of each plug-in, holding the activity that the bridge hands in.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {

    /** Set by BridgeActivity when it creates the plug-in. */
    Activity activity;

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }
}
