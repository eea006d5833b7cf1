/*
 * Drives the app's screens under Robolectric against the server the tests use. A sign-in whose
 * password field holds "x&password=demo123" must still get the wrong-credentials toast and keep
 * the sign-in form. With an unreachable base URL, the Live list stays empty under the
 * network_error toast. After a connectivity broadcast for a lost network and another for a
 * regained one, the list fills with the four channels. The static base URL of Request is saved
 * first and put back before reconnecting.
 */
package com.talmetia.peacetv;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.skynetsoftware.snet.Request;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A server error code shows its message; no server gives the network error; the lists reload on reconnect. */
public class ErrorsAndNetworkJobTest extends AppTestSupport {

    @Test
    public void serverErrorCodeShowsItsMessage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The footer's settings icon shows the Settings page, and its llSettings row starts
        // SettingsMenuActivity, whose intent is read from the shadow.
        main.findViewById(R.id.ivSettings).performClick();
        main.findViewById(R.id.llSettings).performClick();
        final SettingsMenuActivity settings = Robolectric.buildActivity(SettingsMenuActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) settings.findViewById(R.id.etLoginUsername)).setText("demo");
        // sent encoded in the form body, the '&' can't smuggle in the right password
        ((EditText) settings.findViewById(R.id.etLoginPassword)).setText("x&password=demo123");
        // The toast must be the wrong-credentials message, and the sign-in form must stay visible.
        settings.findViewById(R.id.btnSignIn).performClick();
        idleUntil(() -> settings.getString(R.string.wrong_username_or_password).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.llSignIn).getVisibility());
    }

    @Test
    public void noServerShowsNetworkErrorAndReconnectReloadsList() throws Exception {
        // A GET Request with no path reports the current base URL, saved here so it can be put
        // back.
        String serverUrl = new Request(Request.Method.GET).getRequestUrl();
        // Port 1 on localhost makes the list requests fail, which should bring the network_error
        // toast.
        Request.setBaseUrl("http://localhost:1/");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvLive);
        idleUntil(() -> activity.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        // A failed load leaves the Live list empty.
        assertEquals(0, list.getAdapter().getItemCount());

        // the connection goes away and comes back with the server reachable
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager cm = shadowOf(manager);
        // The current connected network info is kept so it can be set active again later.
        NetworkInfo connected = manager.getActiveNetworkInfo();
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the queued main-looper work so the disconnection is handled before the base URL is
        // restored.
        shadowOf(activity.getMainLooper()).idle();
        Request.setBaseUrl(serverUrl);
        // Losing the network alone does not reload the list.
        assertEquals(0, list.getAdapter().getItemCount());
        cm.setActiveNetworkInfo(connected);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The reconnect broadcast triggers a reload, and the now-reachable server returns four
        // channels.
        idleUntil(() -> list.getAdapter().getItemCount() == 4);
    }
}
