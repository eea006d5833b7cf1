package com.talmetia.peacetv.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.talmetia.peacetv.R;
import com.talmetia.peacetv.bus.RefreshProfilePhotoEvent;
import com.talmetia.peacetv.utils.SettingsManager;
import com.talmetia.peacetv.utils.Utils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the settings detail screens: a title, and the stored profile picture shown in the
 * screen's R.id.ivPhoto if it has one. Subclasses that register on EventBus get it refreshed on
 * RefreshProfilePhotoEvent.
 */
public abstract class FragmentMenuDetails extends Fragment {

    public abstract CharSequence title();

    /**
     * Subclasses that override this must call super, or the stored photo is never shown.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showPhoto(view);
    }

    /**
     * Runs on the main thread because it touches views; while the view is destroyed getView() is
     * null and the event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshProfilePhoto(RefreshProfilePhotoEvent event) {
        if (getView() != null) {
            showPhoto(getView());
        }
    }

    private void showPhoto(View view) {
        ImageView ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
        // Screens whose layout has no R.id.ivPhoto are left alone.
        if (ivPhoto != null) {
            ivPhoto.setImageDrawable(Utils.getDrawableByName(SettingsManager.getProfileIcon()));
        }
    }
}
