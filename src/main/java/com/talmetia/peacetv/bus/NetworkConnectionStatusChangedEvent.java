/*
 * Carries, in one final field, whether the network was connected when the event was built.
 */
package com.talmetia.peacetv.bus;

public class NetworkConnectionStatusChangedEvent {
    public final boolean isNetworkConnected;

    public NetworkConnectionStatusChangedEvent(boolean isNetworkConnected) {
        this.isNetworkConnected = isNetworkConnected;
    }
}
