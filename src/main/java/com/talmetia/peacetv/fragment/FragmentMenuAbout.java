/*
 * Inflates the about layout and fills its version text with the installed package's versionName,
 * formatted through the menu_version string. title() gives the menu_about string to the
 * FragmentMenuDetails base, which also shows the stored profile picture if this layout has an
 * ivPhoto view.
 */
package com.talmetia.peacetv.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talmetia.peacetv.R;

/**
 * About screen: app name and version.
 */
public class FragmentMenuAbout extends FragmentMenuDetails {

    public static FragmentMenuAbout newInstance() {
        return new FragmentMenuAbout();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_about, container, false);
        try {
            // Flag 0 asks PackageManager for the plain PackageInfo of this app's own package;
            // versionName is the version name from the app's manifest.
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            ((TextView) view.findViewById(R.id.tvVersion)).setText(getString(R.string.menu_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            // own package: always found
        }
        return view;
    }

    @Override
    public CharSequence title() {
        return getString(R.string.menu_about);
    }
}
