package com.talmetia.peacetv;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.talmetia.peacetv.bus.RecreateActivityEvent;
import com.talmetia.peacetv.network.NetBootstrap;
import com.talmetia.peacetv.network.NetworkConnectivityReceiver;
import com.talmetia.peacetv.utils.LocaleManager;

import org.greenrobot.eventbus.EventBus;
import org.skynetsoftware.snet.Request;

public class App extends Application {

    /**
     * Null until onCreate runs.
     */
    private static App instance;

    public static App get() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Set first: SettingsManager, FilterManager and ErrorCode read it in static initialisers.
        instance = this;
        super.onCreate();
        // Before anything reads strings, the server_url read below included.
        applyLocale();
        NetBootstrap.initialize(this);
        Request.setBaseUrl(getString(R.string.server_url));
        // Registered in code: manifest receivers get no connectivity broadcasts on new SDKs.
        registerReceiver(new NetworkConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Applies the stored language to the app's resources and asks the open screens to recreate.
     */
    public void changeLanguage() {
        applyLocale();
        // Every registered AbsActivity recreates itself on this. SeriesPopupActivity is not one
        // and keeps its old language until reopened.
        EventBus.getDefault().post(new RecreateActivityEvent());
    }

    private void applyLocale() {
        // A copy, so the live configuration is left as it is until updateConfiguration.
        Configuration config = new Configuration(getResources().getConfiguration());
        config.setLocale(LocaleManager.getInstance().getCurrentLocale());
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    /**
     * The given (activity base) context with the stored language applied.
     */
    public static Context localize(Context base) {
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(LocaleManager.getInstance().getCurrentLocale());
        // Returns a new context; base itself is left unchanged.
        return base.createConfigurationContext(config);
    }

    public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // The package name is sent as the HTTP user agent.
        return new DefaultDataSourceFactory(this, getPackageName(), bandwidthMeter);
    }
}
