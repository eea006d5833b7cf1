// Working replacement of org.skynetsoftware.snet's SNet, written from its callers: holds the network, HTTP and UI helpers.
package org.skynetsoftware.snet;

public class SNet {
    public static boolean LOGGING = false;
    private static SNet instance;

    private final AndroidNetwork network;
    private final Internet internet;
    private final AndroidUI ui;
    private final AndroidTextManager textManager;

    private SNet(AndroidNetwork network, Internet internet, AndroidUI ui, AndroidTextManager textManager) {
        this.network = network;
        this.internet = internet;
        this.ui = ui;
        this.textManager = textManager;
    }

    public static synchronized void initialize(AndroidNetwork network, Internet internet, AndroidUI ui, AndroidTextManager textManager) {
        instance = new SNet(network, internet, ui, textManager);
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

    public AndroidTextManager getTextManager() {
        return textManager;
    }
}
