/*
 * Taps a Premium live channel and checks that no player starts and an alert with the
 * please_subscribe message shows instead. The alert's positive button starts
 * PaymentWebViewActivity, whose WebView loads the server URL's payment page, and the test server
 * answers that page as not paid. A second tap on the same channel opens a new alert and again
 * starts nothing, so the unpaid visit grants no access.
 */
package com.talmetia.peacetv.exoplayer;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.talmetia.peacetv.PaymentWebViewActivity;
import com.talmetia.peacetv.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A Premium channel shows the subscription alert; Subscribe opens the payment page, which takes nothing. */
public class NotSubscribedJobTest extends PlayerTestSupport {

    @Test
    public void aPremiumChannelAsksToSubscribeAndThePaymentPageAnswersUnpaid() throws Exception {
        RecyclerView list = tapLive(2);
        // getNextStartedActivity takes the next recorded start off the queue, so null means the
        // tap started no player.
        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(main.getString(R.string.please_subscribe),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(0);
        PaymentWebViewActivity payment = Robolectric.buildActivity(PaymentWebViewActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        WebView web = (WebView) payment.findViewById(R.id.webView);
        assertEquals(payment.getString(R.string.server_url) + "payment", shadowOf(web).getLastLoadedUrl());
        // The test server's payment page reads Not paid.
        assertTrue(server("payment").contains("Not paid"));

        layout(list);
        list.getChildAt(2).performClick();
        // assertNotSame shows this is a new alert, not the first one still showing.
        assertNotSame(alert, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
