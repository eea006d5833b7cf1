/*
 * Builds the settings screen from the values stored in SettingsManager and LocaleManager. Each
 * listener callback writes the user's change straight back through SettingsManager. Sign-in posts
 * a login request through RequestManager. The fragment is a response handler from onCreateView to
 * onDestroyView, and it switches between the form and the profile rows when the login reply comes
 * in. Taps on the profile rows go to a FragmentSettingsTwoPane parent if there is one, and
 * otherwise to the SettingsMenuActivity host.
 */
package com.talmetia.peacetv.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.talmetia.peacetv.R;
import com.talmetia.peacetv.SettingsMenuActivity;
import com.talmetia.peacetv.model.Item;
import com.talmetia.peacetv.model.User;
import com.talmetia.peacetv.network.MyRequest;
import com.talmetia.peacetv.network.MyRequestHandler;
import com.talmetia.peacetv.utils.LocaleManager;
import com.talmetia.peacetv.utils.SettingsManager;

import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestManager;
import org.skynetsoftware.snet.ResponseHandler;
import org.skynetsoftware.snet.ResponseParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings the app reads (language, autoplay, episode order, bitrate), the sign-in form and, once
 * signed in, the rows that open the profile screens.
 */
public class FragmentMenuSettings extends FragmentMenuDetails implements View.OnClickListener, ResponseHandler,
        RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

    /**
     * Set in onCreateView and read by showSignIn and onClick; they always point into the most
     * recently inflated view.
     */
    private View llSignIn, llProfile;
    private TextView tvSignedIn;
    private EditText etLoginUsername, etLoginPassword;

    public static FragmentMenuSettings newInstance() {
        return new FragmentMenuSettings();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_settings, container, false);

        // Current values are shown before the listeners are set, so showing them stores nothing.
        RadioGroup rgLanguage = (RadioGroup) view.findViewById(R.id.rgLanguage);
        LocaleManager localeManager = LocaleManager.getInstance();
        // Only a current locale equal to LocaleManager's ARABIC checks rbArabic; every other
        // locale checks rbEnglish.
        rgLanguage.check(localeManager.ARABIC.equals(localeManager.getCurrentLocale()) ? R.id.rbArabic : R.id.rbEnglish);
        rgLanguage.setOnCheckedChangeListener(this);

        CheckBox cbAutoplay = (CheckBox) view.findViewById(R.id.cbAutoplay);
        cbAutoplay.setChecked(SettingsManager.isAutoplay());
        cbAutoplay.setOnCheckedChangeListener(this);
        CheckBox cbEpisodesAscending = (CheckBox) view.findViewById(R.id.cbEpisodesAscending);
        cbEpisodesAscending.setChecked(SettingsManager.isEpisodeSortingAscending());
        cbEpisodesAscending.setOnCheckedChangeListener(this);

        // The rows follow BITRATE declaration order, so a row's position equals the constant's
        // ordinal; setSelection below and onItemSelected both depend on this.
        List<String> bitrates = new ArrayList<>();
        for (Item.BITRATE bitrate : Item.BITRATE.values()) {
            bitrates.add(bitrate.getName());
        }
        Spinner spBitrate = (Spinner) view.findViewById(R.id.spBitrate);
        spBitrate.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, bitrates));
        // fromValue turns the stored bitrate back into its constant, and its ordinal is the row to
        // show; false selects it without a selection animation.
        spBitrate.setSelection(Item.BITRATE.fromValue(SettingsManager.getBitrate()).ordinal(), false);
        spBitrate.setOnItemSelectedListener(this);

        llSignIn = view.findViewById(R.id.llSignIn);
        llProfile = view.findViewById(R.id.llProfile);
        tvSignedIn = (TextView) view.findViewById(R.id.tvSignedIn);
        etLoginUsername = (EditText) view.findViewById(R.id.etLoginUsername);
        etLoginPassword = (EditText) view.findViewById(R.id.etLoginPassword);
        view.findViewById(R.id.btnSignIn).setOnClickListener(this);
        view.findViewById(R.id.tvEditProfile).setOnClickListener(this);
        view.findViewById(R.id.llChangePicture).setOnClickListener(this);
        view.findViewById(R.id.tvChangePassword).setOnClickListener(this);
        // Must run after the four views above are found, because it sets their visibility and
        // text.
        showSignIn();

        // This handler receives the replies to every request sent through RequestManager, and
        // onResponse filters them by request code.
        RequestManager.getInstance().addResponseHandler(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this, a login reply that arrives after the view is gone would run showSignIn on
        // detached views.
        RequestManager.getInstance().removeResponseHandler(this);
    }

    /**
     * The form while there is no session, the profile rows once there is one.
     */
    private void showSignIn() {
        // A null or empty session id both count as signed out.
        boolean signedIn = !TextUtils.isEmpty(User.get().getSessionId());
        llSignIn.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        llProfile.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        // The text is set even while the profile rows are hidden, so it is already current when
        // they appear.
        tvSignedIn.setText(getString(R.string.menu_signed_in_as, User.get().getUsername()));
    }

    @Override
    public CharSequence title() {
        return getString(R.string.menu_settings);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        LocaleManager localeManager = LocaleManager.getInstance();
        // Only the chosen locale's language code is stored, not the full locale.
        SettingsManager.setLanguage((checkedId == R.id.rbArabic ? localeManager.ARABIC : localeManager.ENGLISH).getLanguage());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only cbAutoplay and cbEpisodesAscending have this listener, so any button other than
        // cbAutoplay is the episode-order box.
        if (buttonView.getId() == R.id.cbAutoplay) {
            SettingsManager.setAutoplay(isChecked);
        } else {
            SettingsManager.setEpisodeSortingAscending(isChecked);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position maps back to its constant by ordinal, which matches the list built in
        // onCreateView.
        SettingsManager.setBitrate(Item.BITRATE.values()[position]);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Sign-in works the same in either host; every other id handled below is one of the three
        // profile rows.
        if (id == R.id.btnSignIn) {
            signIn(etLoginUsername.getText().toString(), etLoginPassword.getText().toString());
            return;
        }
        Fragment parent = getParentFragment();
        // When nested in the two-pane holder, the parent opens the profile screens; otherwise the
        // host activity is cast to SettingsMenuActivity and does it.
        if (parent instanceof FragmentSettingsTwoPane) {
            FragmentSettingsTwoPane twoPane = (FragmentSettingsTwoPane) parent;
            if (id == R.id.tvEditProfile) {
                twoPane.editProfile();
            } else if (id == R.id.llChangePicture) {
                twoPane.changePicture();
            } else {
                twoPane.changePassword();
            }
        } else {
            SettingsMenuActivity activity = (SettingsMenuActivity) getActivity();
            if (id == R.id.tvEditProfile) {
                activity.editProfile();
            } else if (id == R.id.llChangePicture) {
                activity.changePicture();
            } else {
                activity.changePassword();
            }
        }
    }

    /**
     * Sends the login as MyInternet.relogin() builds it; MyRequestHandler's login parser stores
     * session, hash and credentials, and onResponse then shows the profile rows.
     */
    private void signIn(String username, String password) {
        // The MyRequestHandler made for this request handles the reply, and MyRequestHandler's
        // login parser stores the session.
        MyRequest r = new MyRequest(new MyRequestHandler(getActivity()), Request.Method.POST, false);
        r.addUrlPart("login");
        r.setCommonParams();
        // The digest is keyed on the username, since there is no session id before login; requests
        // made after sign-in use the session id instead.
        r.setDigest(username);
        r.addParam("portalid", "273");
        r.addParam("username", username);
        r.addParam("password", password);
        // The reply arrives asynchronously, and REQUEST_CODE_LOGIN lets onResponse tell it apart
        // from other requests.
        RequestManager.getInstance().executeAsync(r, MyRequestHandler.REQUEST_CODE_LOGIN);
    }

    @Override
    public void onResponse(int requestCode, int responseCode, ResponseParser responseParser) {
        // The response code and parser are not read; showSignIn rereads the stored session, so the
        // form stays visible if no session id was stored.
        if (requestCode == MyRequestHandler.REQUEST_CODE_LOGIN) {
            showSignIn();
        }
    }
}
