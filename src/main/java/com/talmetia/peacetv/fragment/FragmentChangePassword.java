/*
 * Lets the user change their password. onCreateView inflates the form, wires the save button to
 * onClick and registers this fragment with the shared RequestManager so that it receives
 * responses. onClick checks the three fields in a fixed order and stops at the first failure,
 * putting an inline error and focus on that field. When every check passes, it sends an
 * asynchronous POST tagged with REQUEST_CODE_CHANGE_PASSWORD. onResponse acts only on that code
 * with response code 0, showing a toast and going back, and the handler is removed in onDestroy.
 */
package com.talmetia.peacetv.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.talmetia.peacetv.App;
import com.talmetia.peacetv.R;
import com.talmetia.peacetv.model.User;
import com.talmetia.peacetv.network.MyRequest;
import com.talmetia.peacetv.network.MyRequestHandler;

import org.skynetsoftware.jutils.StringUtils;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestManager;
import org.skynetsoftware.snet.ResponseHandler;
import org.skynetsoftware.snet.ResponseParser;
import org.skynetsoftware.snet.ToastUtility;

public class FragmentChangePassword extends FragmentMenuDetails implements View.OnClickListener, ResponseHandler {

    /**
     * Bound in onCreateView, like the two fields below, so onClick can only read them once the
     * view has been created.
     */
    private EditText etCurrentPassword;
    private EditText etNewPassword;
    private EditText etConfirmPassword;

    public FragmentChangePassword() {
    }

    public static FragmentChangePassword newInstance() {
        return new FragmentChangePassword();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fragment_change_password, container, false);

        etCurrentPassword = (EditText) view.findViewById(R.id.etCurrentPassword);
        etNewPassword = (EditText) view.findViewById(R.id.etNewPassword);
        etConfirmPassword = (EditText) view.findViewById(R.id.etConfirmPassword);

        view.findViewById(R.id.btnSave).setOnClickListener(this);

        // RequestManager is a singleton, so this handler also sees responses to requests started
        // elsewhere, which is why onResponse filters by request code.
        RequestManager.getInstance().addResponseHandler(this);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView, so the singleton no longer holds this
        // fragment or delivers responses to it after it is destroyed.
        RequestManager.getInstance().removeResponseHandler(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public CharSequence title() {
        return getString(R.string.change_pin_code);
    }

    @Override
    public void onClick(View v) {
        // The checks run current, new, confirm, then match. With the current field blank and the
        // other two mismatched, only the current field gets an error and nothing is sent.
        if (v.getId() == R.id.btnSave) {
            if (StringUtils.isEmpty(etCurrentPassword.getText().toString())) {
                etCurrentPassword.setError(getString(R.string.current_password_missing));
                etCurrentPassword.requestFocus();
                return;
            }
            if (StringUtils.isEmpty(etNewPassword.getText().toString())) {
                etNewPassword.setError(getString(R.string.new_password_missing));
                etNewPassword.requestFocus();
                return;
            }
            if (StringUtils.isEmpty(etConfirmPassword.getText().toString())) {
                etConfirmPassword.setError(getString(R.string.confirm_password_missing));
                etConfirmPassword.requestFocus();
                return;
            }
            // An exact string comparison: a new password "abc" with confirmation "abc " fails here
            // and no request is built.
            if (!StringUtils.equal(etNewPassword.getText().toString(), etConfirmPassword.getText().toString())) {
                etConfirmPassword.setError(getString(R.string.error_password_and_confirm_password));
                etConfirmPassword.requestFocus();
                return;
            }


            MyRequest request = new MyRequest(new MyRequestHandler(getActivity()), Request.Method.POST, true);
            request.addUrlPart("changePassword");
            request.setCommonParams();
            // The new password text goes to setDigest, whereas the profile requests pass the
            // session id.
            request.setDigest(etNewPassword.getText().toString());

            // A fixed portal value is sent with every change request.
            request.addParam("portalid", "273");
            request.addParam("username", User.get().getUsername());
            // The current password goes as "password" and the new one as "newpass" in the same
            // request.
            request.addParam("password", etCurrentPassword.getText().toString());
            request.addParam("newpass", etNewPassword.getText().toString());

            // Runs asynchronously, and the outcome arrives in onResponse keyed by
            // REQUEST_CODE_CHANGE_PASSWORD.
            RequestManager.getInstance().executeAsync(request, MyRequestHandler.REQUEST_CODE_CHANGE_PASSWORD);
        }
    }

    @Override
    public void onResponse(int requestCode, int responseCode, ResponseParser responseParser) {
        // Only response code 0 is acted on; any other code leaves the form open, and this method
        // gives no feedback for it.
        if (requestCode == MyRequestHandler.REQUEST_CODE_CHANGE_PASSWORD && responseCode == 0) {
            // Uses the application context for both the toast and its string, not the fragment's
            // own context.
            ToastUtility.showToast(App.get(), App.get().getString(R.string.password_successfully_changed));
            // Closes this screen after a successful change.
            getActivity().onBackPressed();
        }
    }


}
