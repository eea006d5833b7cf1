// Working replacement of org.skynetsoftware.snet's SNet, written from its callers: holds the network, HTTP and UI helpers.
package org.skynetsoftware.snet;

public class SNet {
    public static boolean LOGGING = false;
    private static SNet instance;

    private final AndroidNetwork network;
    private final Internet internet;
    private final AndroidUI ui;

    private SNet(AndroidNetwork network, Internet internet, AndroidUI ui) {
        this.network = network;
        this.internet = internet;
        this.ui = ui;
    }

    public static void initialize(AndroidNetwork network, Internet internet, AndroidUI ui, AndroidTextManager textManager) {
        instance = new SNet(network, internet, ui);
    }

    public static SNet getInstance() {
        return instance;
    }

    public AndroidNetwork getNetwork() {
        return network;
    }

    public Internet getInternet() {
        return internet;
    }

    public AndroidUI getUI() {
        return ui;
    }
}
