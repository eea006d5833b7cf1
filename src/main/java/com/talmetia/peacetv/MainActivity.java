package com.talmetia.peacetv;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.talmetia.peacetv.bus.ChangePage;
import com.talmetia.peacetv.bus.StopVideo;
import com.talmetia.peacetv.epg.EPGActivity;
import com.talmetia.peacetv.exoplayer.PlayerFragment;
import com.talmetia.peacetv.fragment.FragmentLive;
import com.talmetia.peacetv.fragment.FragmentMainTwoPane;
import com.talmetia.peacetv.fragment.FragmentSettingsTwoPane;
import com.talmetia.peacetv.fragment.FragmentVODFilter;
import com.talmetia.peacetv.fragment.FragmentVod;
import com.talmetia.peacetv.model.Item;

import org.greenrobot.eventbus.EventBus;

/**
 * Launcher: the Live, VOD and Settings pages with the footer tabs; the VOD filter opens over the
 * pages from the toolbar.
 */
public class MainActivity extends AbsActivity {

    /** Footer tab of each page, in page order. */
    private static final int[] TABS = {R.id.ivLive, R.id.ivVod, R.id.ivSettings};

    private ViewPager viewPager;
    /**
     * Filled by instantiateItem. An entry stays null until its page is created, so every reader
     * checks for null.
     */
    private final Fragment[] pages = new Fragment[TABS.length];
    private FragmentVODFilter filter;
    private int currentPage;
    private boolean resumedOnce;
    /**
     * -1 means no item.
     */
    private long selectedItemId = -1;
    private Item playItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Found only when the fragment manager restored it after recreation; otherwise it is
        // created on the first filter tap.
        filter = (FragmentVODFilter) getSupportFragmentManager().findFragmentById(R.id.flFilter);

        viewPager = findViewByIdC(R.id.viewPager);
        // Every page stays alive: PlayerFragment's ChangePage handler pauses and resumes the live
        // page's player instead.
        viewPager.setOffscreenPageLimit(TABS.length - 1);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Positions must follow the order of TABS.
                switch (position) {
                    case 0:
                        return FragmentMainTwoPane.newInstance(FragmentLive.class.getName());
                    case 1:
                        return FragmentVod.newInstance();
                    default:
                        return FragmentSettingsTwoPane.newInstance();
                }
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The superclass returns the fragment the manager already holds when there is one
                // (after recreation), not a new getItem result, so pages always points at the
                // attached instance.
                pages[position] = (Fragment) super.instantiateItem(container, position);
                return pages[position];
            }

            @Override
            public int getCount() {
                return TABS.length;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Set first: selectTab and onCreateOptionsMenu read it.
                currentPage = position;
                selectTab();
                closeFilter();
                if (isSearchShown()) {
                    hideSearch();
                }
                // Rebuilds the menu: the filter only on VOD, search everywhere but Settings.
                invalidateOptionsMenu();
                EventBus.getDefault().post(new ChangePage(position));
                // ChangePage only pauses (releasing the live video) and resumes: the video is built
                // again on returning.
                if (position == 0) {
                    EventBus.getDefault().post(new StopVideo(false));
                }
            }
        });
        // The listener is not called for the starting page, so its tab is marked here.
        currentPage = viewPager.getCurrentItem();
        selectTab();
        // Run after the listener is attached, so a page change from the intent goes through
        // onPageSelected like a tap.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Extras sent by EPGActivity/EPGClickListenerImpl: the footer tab to show, the live item to
     * select or to play (read by FragmentItemList.onResume).
     */
    private void handleIntent(Intent intent) {
        // 0 or an id not in TABS leaves the page as it is.
        int tabId = intent.getIntExtra("selected_tab_id", 0);
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i] == tabId) {
                viewPager.setCurrentItem(i, false);
            }
        }
        // Read on every intent, so an intent without these extras clears what an earlier one set.
        selectedItemId = intent.getLongExtra("selected_item_id", -1);
        playItem = intent.getParcelableExtra("play_item");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The live player was released by the pause of a screen opened over this one and a resume
        // does not rebuild it. Told directly: a player screen still finishing would hear a post.
        PlayerFragment player = livePlayer();
        // resumedOnce skips the first resume, when the player is being built the normal way.
        if (resumedOnce && currentPage == 0 && player != null) {
            player.onStopVideo(new StopVideo(false));
        }
        resumedOnce = true;
    }

    /** The player beside the Live list (tablets), or null. */
    private PlayerFragment livePlayer() {
        // The player sits in the Live page's details pane, which holds one only on tablets.
        Fragment player = pages[0] != null && pages[0].isAdded() ? pages[0].getChildFragmentManager().findFragmentById(R.id.flDetailsContainer) : null;
        return player instanceof PlayerFragment ? (PlayerFragment) player : null;
    }

    private void selectTab() {
        for (int i = 0; i < TABS.length; i++) {
            // Every id in TABS must be in the layout.
            findViewById(TABS[i]).setSelected(i == currentPage);
        }
    }

    public void onFooterTabClicked(View view) {
        // The EPG tab opens its own screen and is not a page.
        if (view.getId() == R.id.ivEpg) {
            startActivity(new Intent(this, EPGActivity.class));
            return;
        }
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i] == view.getId()) {
                // Animated here, unlike the jump in handleIntent.
                viewPager.setCurrentItem(i);
            }
        }
    }

    /**
     * The filter on VOD; the search item (id 0, see AbsActivity.onOptionsItemSelected) on Live and VOD.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (currentPage == 1) {
            menu.add(Menu.NONE, R.id.menu_filter, Menu.NONE, R.string.filter).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if (currentPage != 2) {
            menu.add(Menu.NONE, 0, Menu.NONE, R.string.search).setIcon(android.R.drawable.ic_menu_search)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_filter) {
            // The filter item toggles: a tap while the filter is open closes and saves it.
            if (!closeFilter()) {
                if (filter == null) {
                    filter = FragmentVODFilter.newInstance();
                    // commitNow so the fragment is attached before its frame shows and before
                    // closeFilter can call save on it.
                    getSupportFragmentManager().beginTransaction().replace(R.id.flFilter, filter).commitNow();
                }
                findViewById(R.id.flFilter).setVisibility(View.VISIBLE);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Closing the filter saves it (FragmentVODFilter.save posts FilterChangeEvent, the VOD page
     * reloads).
     *
     * @return whether it was open
     */
    private boolean closeFilter() {
        View flFilter = findViewById(R.id.flFilter);
        if (flFilter.getVisibility() != View.VISIBLE) {
            return false;
        }
        flFilter.setVisibility(View.GONE);
        filter.save();
        return true;
    }

    @Override
    public void onBackPressed() {
        // This support library does not pass Back to a page's own fragment stack (the settings
        // pane's profile screens on tablets), so it is popped here first.
        Fragment page = pages[currentPage];
        PlayerFragment player = livePlayer();
        // As on phones, Back first leaves the Live page's fullscreen player.
        if (currentPage == 0 && player != null && player.isFullscreen()) {
            player.toggleFullscreen();
        } else if (closeFilter()) {
            // Closing the filter uses up this Back.
            return;
        } else if (page != null && page.getChildFragmentManager().getBackStackEntryCount() > 0) {
            page.getChildFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Called for every touch, key and trackball event on this screen; only the Live page is
        // told.
        if (pages[0] instanceof FragmentMainTwoPane && pages[0].isAdded()) {
            ((FragmentMainTwoPane) pages[0]).onUserInterraction();
        }
    }

    public long getSelectedItemId() {
        return selectedItemId;
    }

    public void setSelectedItemId(long selectedItemId) {
        this.selectedItemId = selectedItemId;
    }

    public Item getPlayItem() {
        return playItem;
    }

    public void setPlayItem(Item playItem) {
        this.playItem = playItem;
    }
}
