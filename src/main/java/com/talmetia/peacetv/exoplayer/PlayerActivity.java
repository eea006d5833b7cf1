/*
 * Hosts video playback. It reads a required Item from the launching Intent. On tablets it shows a
 * two-pane live layout; on phones it shows a single PlayerFragment. Either one goes into
 * flContainer. The chosen fragment is held in one field, so rotation, back presses and user
 * interaction can be passed on to it. A banner loader keyed to the item's id runs between onStart
 * and onStop.
 */
package com.talmetia.peacetv.exoplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talmetia.peacetv.AbsActivity;
import com.talmetia.peacetv.R;
import com.talmetia.peacetv.fragment.FragmentLive;
import com.talmetia.peacetv.fragment.FragmentMainTwoPane;
import com.talmetia.peacetv.model.Item;
import com.talmetia.peacetv.utils.BannerLoader;

import java.util.ArrayList;

import org.skynetsoftware.jutils.AndroidUtils;

public class PlayerActivity extends AbsActivity {
    private static final String INTENT_EXTRA_ADDITIONAL_ITEMS = "additional_item";
    private Fragment fragment;
    private Item item;
    private BannerLoader mBannerLoader;

    @Override
    protected boolean showToolbar() {
        return false;
    }

    /**
     * Last orientation seen. It is null until the first configuration change, so the first change
     * is always handled and later ones only when the orientation differs.
     */
    Integer orientation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        item = getIntent().getParcelableExtra("item");
        // With no item there is nothing to play, so the activity closes before setting a layout.
        // mBannerLoader then stays null, which is why onStart and onStop check it.
        if (item == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_exo_player);

        if (AndroidUtils.isTablet(this)) {
            fragment = FragmentMainTwoPane.newInstance(FragmentLive.class.getName());
        } else {
            // Only non-live items on phones get the extra list attached. When started through the
            // two-argument start, the extra is absent and setItems receives null.
            if (!item.isLive()) {
                ArrayList<Item> additionalItems = getIntent().getParcelableArrayListExtra(INTENT_EXTRA_ADDITIONAL_ITEMS);
                item.setItems(additionalItems);
            }
            fragment = PlayerFragment.newInstance(item);
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.flContainer, fragment).commit();

        mBannerLoader = new BannerLoader(findViewById(R.id.bannerView), BannerLoader.LEVEL_ITEM_DETAILS, item.getId());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (orientation == null) {
            orientation = newConfig.orientation;
        } else {
            if (orientation == newConfig.orientation)
                return;
            else
                orientation = newConfig.orientation;
        }

        // Only a phone PlayerFragment follows rotation: landscape enters fullscreen, portrait
        // leaves it. The isFullscreen checks skip the call when it is already in that state.
        if (!AndroidUtils.isTablet(this)) {
            if (fragment instanceof PlayerFragment) {
                PlayerFragment playerFragment = (PlayerFragment) fragment;
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (!playerFragment.isFullscreen())
                        playerFragment.enterFullscreen();
                } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (playerFragment.isFullscreen())
                        playerFragment.exitFullscreen();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mBannerLoader != null) {
            mBannerLoader.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mBannerLoader != null) {
            mBannerLoader.stop();
        }
    }

    @Override
    public void onBackPressed() {
        // In fullscreen, back only leaves fullscreen. A further back press closes the activity.
        if (fragment instanceof PlayerFragment && ((PlayerFragment) fragment).isFullscreen()) {
            ((PlayerFragment) fragment).toggleFullscreen();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (fragment instanceof PlayerFragment) {
            ((PlayerFragment) fragment).onUserInteraction();
        } else if (fragment instanceof FragmentMainTwoPane) {
            ((FragmentMainTwoPane) fragment).onUserInterraction();
        }
    }

    /**
     * Swaps in a fresh player for the given item. The item field and the banner loader keep the
     * item the activity was started with.
     */
    public void playNewVideo(Item item) {
        fragment = PlayerFragment.newInstance(item);
        getSupportFragmentManager().beginTransaction().replace(R.id.flContainer, fragment).commit();
    }

    public Item getItem() {
        return item;
    }


    /**
     * The items list may be null; it is read only for non-live items on phones.
     */
    public static void start(Activity activity, Item item, ArrayList<Item> items) {
        activity.startActivity(new Intent(activity, PlayerActivity.class)
                .putExtra("item", item)
                .putExtra(INTENT_EXTRA_ADDITIONAL_ITEMS, items));
    }

    public static void start(Activity activity, Item item) {
        start(activity, item, null);
    }
}
