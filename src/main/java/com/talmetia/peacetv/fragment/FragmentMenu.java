package com.talmetia.peacetv.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talmetia.peacetv.R;

/**
 * Settings menu list (About, Settings); a tap reports the row's id to the parent fragment, which
 * implements {@link OnItemSelectedCallback}.
 */
public class FragmentMenu extends Fragment implements View.OnClickListener {

    public interface OnItemSelectedCallback {
        void onItemSelected(int menuId);
    }

    /**
     * Off by default: a tap then leaves every row's activated state untouched.
     */
    private boolean activateOnItemClick;

    public static FragmentMenu newInstance() {
        return new FragmentMenu();
    }

    /**
     * @param activateOnItemClick true to keep the tapped row activated (two-pane)
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        this.activateOnItemClick = activateOnItemClick;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not attached here; the fragment manager attaches the view.
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        view.findViewById(R.id.llAbout).setOnClickListener(this);
        view.findViewById(R.id.llSettings).setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The two-pane asks for the first row on a fresh start, so its details pane isn't empty.
        if (getParentFragment() instanceof FragmentSettingsTwoPane && ((FragmentSettingsTwoPane) getParentFragment()).mSelectFirstItemOnLoad) {
            ((FragmentSettingsTwoPane) getParentFragment()).mSelectFirstItemOnLoad = false;
            // Clears the parent's flag first, so this happens once. Then it acts as a tap on
            // About: it activates the row and reports it.
            onClick(view.findViewById(R.id.llAbout));
        }
    }

    @Override
    public void onClick(View v) {
        // The parent fragment must implement OnItemSelectedCallback, or the cast below throws.
        if (activateOnItemClick) {
            // Assumes the rows are siblings under one parent; only the tapped row stays activated.
            ViewGroup rows = (ViewGroup) v.getParent();
            for (int i = 0; i < rows.getChildCount(); i++) {
                rows.getChildAt(i).setActivated(rows.getChildAt(i) == v);
            }
        }
        ((OnItemSelectedCallback) getParentFragment()).onItemSelected(v.getId());
    }
}
