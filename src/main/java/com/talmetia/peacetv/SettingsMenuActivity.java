/*
 * Hosts one settings screen, chosen by the menu id extra, and stacks the profile screens (edit
 * profile, picture, password) over it on the fragment back stack. The toolbar title follows
 * whichever fragment is in the container and is refreshed on each back stack change.
 */
package com.talmetia.peacetv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.talmetia.peacetv.fragment.FragmentChangePassword;
import com.talmetia.peacetv.fragment.FragmentEditProfile;
import com.talmetia.peacetv.fragment.FragmentMenuAbout;
import com.talmetia.peacetv.fragment.FragmentMenuDetails;
import com.talmetia.peacetv.fragment.FragmentMenuSettings;
import com.talmetia.peacetv.fragment.FragmentSelectPicture;

/**
 * Phone host of a settings menu entry (FragmentSettingsTwoPane's details pane on tablets) and of the
 * profile screens it opens.
 */
public class SettingsMenuActivity extends AbsActivity {

    private static final String EXTRA_MENU_ID = "menu_id";

    public static void start(Activity activity, int menuId) {
        activity.startActivity(new Intent(activity, SettingsMenuActivity.class).putExtra(EXTRA_MENU_ID, menuId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        showBackButton();
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Runs after each push or pop, so the title follows the fragment now in
                // flContainer.
                setTitle(title());
            }
        });
        // A recreated screen (language change) keeps its fragments and back stack.
        if (savedInstanceState == null) {
            // Only R.id.llAbout opens the about screen; any other id, or a missing extra (read as
            // 0), opens the settings screen.
            Fragment fragment = getIntent().getIntExtra(EXTRA_MENU_ID, 0) == R.id.llAbout
                    ? FragmentMenuAbout.newInstance() : FragmentMenuSettings.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.flContainer, fragment).commit();
        }
    }

    @Override
    public CharSequence title() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.flContainer);
        // An empty container, or a fragment that is not a FragmentMenuDetails, gets the app name.
        return fragment instanceof FragmentMenuDetails ? ((FragmentMenuDetails) fragment).title() : super.title();
    }

    public void editProfile() {
        show(FragmentEditProfile.newInstance());
    }

    public void changePicture() {
        show(FragmentSelectPicture.newInstance());
    }

    public void changePassword() {
        show(FragmentChangePassword.newInstance());
    }

    /**
     * Replaces the shown screen; Back brings the previous one again.
     */
    private void show(Fragment fragment) {
        // commit is asynchronous, so the container changes after this method returns; the back
        // stack listener then updates the title.
        getSupportFragmentManager().beginTransaction().replace(R.id.flContainer, fragment).addToBackStack(null).commit();
    }
}
