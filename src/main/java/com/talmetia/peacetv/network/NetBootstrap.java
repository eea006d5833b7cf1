/*
 * Sets up the SNet networking library once per process by installing the Android network,
 * MyInternet, UI and text managers, then the request manager. A second call throws
 * IllegalStateException, and synchronized stops two threads from both passing the check.
 */
package com.talmetia.peacetv.network;

import android.content.Context;

import org.skynetsoftware.snet.AndroidNetwork;
import org.skynetsoftware.snet.AndroidRequestManager;
import org.skynetsoftware.snet.AndroidTextManager;
import org.skynetsoftware.snet.AndroidUI;
import org.skynetsoftware.snet.RequestManager;
import org.skynetsoftware.snet.SNet;

public class NetBootstrap {

    private static boolean initialized;

    /**
     * @see AndroidNetwork
     */
    public static synchronized void initialize(Context context) {
        if (initialized) {
            throw new IllegalStateException("You can only initialize NetBootstrap once");
        }

        // Each component receives the application context rather than the caller's context, which
        // may be an activity.
        SNet.initialize(new AndroidNetwork(context.getApplicationContext()), new MyInternet(context.getApplicationContext()), new AndroidUI(context.getApplicationContext()), new AndroidTextManager(context.getApplicationContext()));
        RequestManager.initialize(new AndroidRequestManager());

        // The flag is set only after both initialize calls return, so a setup that throws can be
        // tried again.
        initialized = true;
    }
}
