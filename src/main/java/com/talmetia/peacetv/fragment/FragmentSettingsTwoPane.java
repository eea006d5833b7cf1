/*
 * Hosts the settings menu and, when the layout has a details container, shows the chosen settings
 * page beside it. onCreateView always puts a FragmentMenu in the list container and sets mTwoPane
 * when the details container exists. onItemSelected reads that flag: it swaps the details fragment
 * in two-pane mode, or starts SettingsMenuActivity with the menu id otherwise. The profile,
 * picture and password actions push their fragments into the details container on the back stack.
 * Fullscreen changes hide or show the list.
 */
package com.talmetia.peacetv.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talmetia.peacetv.R;
import com.talmetia.peacetv.SettingsMenuActivity;
import com.talmetia.peacetv.exoplayer.PlayerFragment;

/**
 * "settings" fragment in two panes
 */
public class FragmentSettingsTwoPane extends Fragment implements FragmentMenu.OnItemSelectedCallback, PlayerFragment.OnFullscreenStateChangedListener {

    /**
     * True only when the inflated layout contains flDetailsContainer. It is set in onCreateView,
     * so onItemSelected depends on that having run.
     */
    private boolean mTwoPane;
    /**
     * Public field, set only in two-pane mode. It is true when the fragment starts without saved
     * state.
     */
    public boolean mSelectFirstItemOnLoad;

    private FrameLayout flListContainer;
    private FrameLayout flDetailsContainer;

    public static FragmentSettingsTwoPane newInstance() {
        Bundle arguments = new Bundle();
        FragmentSettingsTwoPane fragment = new FragmentSettingsTwoPane();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_fragment_main_two_pane, container, false);
        // The divider between panes exists only in some layouts, so it is made visible only when
        // found.
        View fragmentDivider = view.findViewById(R.id.fragmentDivider);
        if (fragmentDivider != null) {
            fragmentDivider.setVisibility(View.VISIBLE);
        }
        flDetailsContainer = (FrameLayout) view.findViewById(R.id.flDetailsContainer);
        flListContainer = (FrameLayout) view.findViewById(R.id.flListContainer);

        FragmentMenu fragmentMenu = FragmentMenu.newInstance();
        // The menu fragment is replaced on every view creation. commitAllowingStateLoss does not
        // throw if the state has already been saved.
        getChildFragmentManager().beginTransaction().replace(R.id.flListContainer, fragmentMenu).commitAllowingStateLoss();
        if (flDetailsContainer != null) {
            // A present details container means the layout is in two-pane mode.
            mTwoPane = true;
            // Select the first item on load only on a fresh start
            mSelectFirstItemOnLoad = savedInstanceState == null;
            fragmentMenu.setActivateOnItemClick(true);
        }
        return view;
    }

    /**
     * In two-pane mode only llAbout and llSettings are accepted, and any other id throws
     * IllegalArgumentException naming the id. In single-pane mode the id is passed to
     * SettingsMenuActivity unchecked.
     */
    @Override
    public void onItemSelected(int menuId) {
        if (mTwoPane) {
            Fragment fragment;
            switch (menuId) {
                case R.id.llAbout:
                    fragment = FragmentMenuAbout.newInstance();
                    break;
                case R.id.llSettings:
                    fragment = FragmentMenuSettings.newInstance();
                    break;
                default:
                    throw new IllegalArgumentException(String.format("Unknown itemId '%d'", menuId));
            }
            // Not added to the back stack, so Back does not return to the previous details page.
            getChildFragmentManager().beginTransaction().replace(R.id.flDetailsContainer, fragment).commitAllowingStateLoss();
        } else {
            SettingsMenuActivity.start(getActivity(), menuId);
        }
    }

    /**
     * Hiding the list while the player is fullscreen leaves only the details pane; leaving
     * fullscreen shows the list again.
     */
    @Override
    public void onFullscreenStateChanged(boolean fullscreen) {
        if (fullscreen) {
            flListContainer.setVisibility(View.GONE);
        } else {
            flListContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs a layout with flDetailsContainer. The replace is added to the back stack, so Back
     * returns to the previous details page. Plain commit() throws IllegalStateException if the
     * state has already been saved.
     */
    public void editProfile() {
        FragmentEditProfile fragmentEditProfile = FragmentEditProfile.newInstance();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.flDetailsContainer, fragmentEditProfile);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Same back-stack replace as editProfile, with the picture selection page.
     */
    public void changePicture() {
        FragmentSelectPicture fragmentChangePicture = FragmentSelectPicture.newInstance();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.flDetailsContainer, fragmentChangePicture);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Same back-stack replace as editProfile, with the change-password page.
     */
    public void changePassword() {
        FragmentChangePassword fragmentChangePassword = FragmentChangePassword.newInstance();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.flDetailsContainer, fragmentChangePassword);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
