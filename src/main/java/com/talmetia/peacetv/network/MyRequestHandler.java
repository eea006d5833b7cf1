/*
 * Runs SNet requests on the worker side and wraps them in a blocking progress dialog. SNet calls
 * handlePreRequest first, which creates and shows the dialog when it is enabled and an activity
 * was given. handleRequest then executes the HTTP call through MyInternet and parses the response
 * according to the request code. handlePostRequest or handleRequestCancelled closes the dialog
 * afterwards. The dialog field is shared between these callbacks, so one handler instance should
 * serve one request at a time.
 */
package com.talmetia.peacetv.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talmetia.peacetv.R;

import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestHandler;
import org.skynetsoftware.snet.ResponseParser;
import org.skynetsoftware.snet.SNet;

public class MyRequestHandler implements RequestHandler {

    /**
     * Request codes chosen by callers. Only login and rate series get a specific parse call in
     * handleRequest; any other code returns the parser without a parse method being called.
     */
    public static final int REQUEST_CODE_LOGIN = 1001;
    public static final int REQUEST_CODE_FORGOT_PASSWORD = 1002;
    public static final int REQUEST_CODE_REGISTER = 1003;
    public static final int REQUEST_CODE_RATE_SERIES = 1004;
    public static final int REQUEST_CODE_SAVE_USER = 1005;
    public static final int REQUEST_CODE_SAVE_LAST_POSITION = 1006;
    public static final int REQUEST_CODE_CHANGE_PASSWORD = 1007;

    private Activity activity;
    private ProgressDialog dialog;
    private boolean showProgressDialog = true;
    private Object[] optParams;

    public MyRequestHandler(@Nullable Activity context, Object... optParams) {
        this(context, true, optParams);
    }

    public MyRequestHandler(@Nullable Activity context, boolean showProgressDialog, Object... optParams) {
        this.activity = context;
        this.showProgressDialog = showProgressDialog;
        this.optParams = optParams;
    }

    @Override
    public ResponseParser handleRequest(int rCode, @NonNull Request request, boolean cancelled) {
        // The cast requires SNet to have been set up with MyInternet, as NetBootstrap does; any
        // other Internet implementation fails here with a ClassCastException.
        JSONParser jsonParser = new JSONParser(((MyInternet) SNet.getInstance().getInternet()).executeHttpRequest(activity, request));
        switch (rCode) {
            case REQUEST_CODE_LOGIN:
                // Login parsing receives the username and password request parameters in addition
                // to the response.
                jsonParser.parseLoginResponse(request.getParam("username"), request.getParam("password"));
                break;

            case REQUEST_CODE_RATE_SERIES:
                jsonParser.parseRateSeriesResponse();
                break;
        }
        return jsonParser;
    }

    @Override
    public void handlePreRequest(int rCode, boolean cancelled) {
        //display progress dialog
        if (showProgressDialog && !cancelled && activity != null) {
            // A new dialog is made for every request and is not cancelable, so the user cannot
            // dismiss it; only handlePostRequest or handleRequestCancelled close it.
            dialog = new ProgressDialog(activity);
            dialog.setCancelable(false);
            dialog.setMessage(activity.getString(R.string.please_wait));
            if(!dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    @Override
    public void handlePostRequest(int rCode, @NonNull Request request, ResponseParser responseParser, boolean cancelled) {
        //dismiss progress dialog
        if (showProgressDialog && !cancelled && activity != null) {
            // Same guard as handlePreRequest; if the request was cancelled, the dialog shown
            // before is closed in handleRequestCancelled.
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void handleRequestCancelled(int rCode, @NonNull ResponseParser responseParser, boolean cancelled) {
        // Dismisses whatever dialog the last handlePreRequest made, whether or not
        // showProgressDialog is set.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
