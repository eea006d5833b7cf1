/*
 * Relays each network-change broadcast to EventBus subscribers as a
 * NetworkConnectionStatusChangedEvent carrying whether SNet currently reports a usable network;
 * NetBootstrap.initialize must have run before the first broadcast.
 */
package com.talmetia.peacetv.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talmetia.peacetv.bus.NetworkConnectionStatusChangedEvent;

import org.greenrobot.eventbus.EventBus;
import org.skynetsoftware.snet.SNet;

/**
 * receiver which detects change in the network state
 */
public class NetworkConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new NetworkConnectionStatusChangedEvent(SNet.getInstance().getNetwork().isNetworkAvailable()));
    }
}
