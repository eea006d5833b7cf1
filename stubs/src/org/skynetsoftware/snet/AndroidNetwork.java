// Working replacement of org.skynetsoftware.snet's AndroidNetwork, written from its callers: connectivity through ConnectivityManager.
package org.skynetsoftware.snet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AndroidNetwork {
    private final Context context;

    public AndroidNetwork(Context context) {
        this.context = context;
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
