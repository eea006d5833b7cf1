package com.talmetia.peacetv;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * "Subscribe" target of Utils.showNotSubscribedAlert: the server's payment page.
 */
public class PaymentWebViewActivity extends AbsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        showBackButton();
        WebView webView = findViewByIdC(R.id.webView);
        // Keeps the billing pages inside this screen.
        webView.setWebViewClient(new WebViewClient());
        // Appended directly, so server_url has to end with a slash for this to be the payment path
        // under it.
        webView.loadUrl(getString(R.string.server_url) + "payment");
    }

    @Override
    public CharSequence title() {
        return getString(R.string.subscribe);
    }
}
