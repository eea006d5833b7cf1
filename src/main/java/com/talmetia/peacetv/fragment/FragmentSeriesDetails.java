/*
 * Shows one series: its seasons, a label to switch season, and a pager with episode and trailer
 * tabs. onCreateView must run before onActivityCreated, which reads the series from the hosting
 * SeriesActivity and starts a load of the series' seasons. The load uses a memory-cache provider
 * keyed by the request URL, then a network provider. onDataLoaded stores the list, and
 * onLoadingFinished then picks the starting season. Every season change, whether from the load or
 * from the picker popup's result, goes through selectSeason, which posts a SeasonSelectedEvent.
 * Items chosen in a tab go to a FragmentMainTwoPane parent when there is one, or else start the
 * player.
 */
package com.talmetia.peacetv.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talmetia.peacetv.App;
import com.talmetia.peacetv.R;
import com.talmetia.peacetv.SeriesActivity;
import com.talmetia.peacetv.SeriesPopupActivity;
import com.talmetia.peacetv.bus.SeasonSelectedEvent;
import com.talmetia.peacetv.exoplayer.PlayerActivity;
import com.talmetia.peacetv.model.Item;
import com.talmetia.peacetv.network.MyRequest;
import com.talmetia.peacetv.network.NetworkDataProvider;
import com.talmetia.peacetv.utils.FragmentUtils;
import com.talmetia.peacetv.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.skynetsoftware.dataloader.AndroidDataLoader;
import org.skynetsoftware.dataloader.CacheDataProvider;
import org.skynetsoftware.dataloader.DataLoader;
import org.skynetsoftware.dataloader.MemCache;
import org.skynetsoftware.jutils.Alert;
import org.skynetsoftware.jutils.AndroidUtils;
import org.skynetsoftware.snet.Request;

/**
 * "series/season details" fragment
 */
public class FragmentSeriesDetails extends Fragment
        implements DataLoader.LoadListener<List<Item>>, View.OnClickListener, FragmentItemList.OnItemSelectedCallback {

    /**
     * Matches the season picker's answer in onActivityResult to the request made in onClick.
     */
    private static final int REQUEST_CODE_PICK_SEASON = 1001;

    /**
     * Taken from the hosting SeriesActivity in onActivityCreated, and null before that.
     */
    private Item series;
    private ViewPager viewPager;
    private TextView tvDescription;
    private TextView tvSeasons;
    private ProgressBar pbLoading;
    private PagerAdapter adapter;
    private DataLoader dl;

    /**
     * Stays null until onDataLoaded runs. Each later result replaces the whole list.
     */
    private List<Item> seasons;
    /**
     * Written only by selectSeason. The local variable of the same name in onLoadingFinished does
     * not touch it.
     */
    private Item selectedSeason;

    public static FragmentSeriesDetails newInstance() {
        Bundle arguments = new Bundle();
        FragmentSeriesDetails fragment = new FragmentSeriesDetails();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Views are built here, before onActivityCreated uses tvDescription.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_fragment_series, container, false);
        LinearLayout llMetaHeader = (LinearLayout) view.findViewById(R.id.llMetaHeader);
        // Tablets get no top padding on the header. On other devices the top padding equals the
        // action bar height.
        if (AndroidUtils.isTablet(App.get())) {
            llMetaHeader.setPadding(llMetaHeader.getPaddingLeft(), 0, llMetaHeader.getPaddingRight(), llMetaHeader.getPaddingBottom());
        } else {
            llMetaHeader.setPadding(llMetaHeader.getPaddingLeft(), Utils.getActionBarSize(getActivity()), llMetaHeader.getPaddingRight(), llMetaHeader.getPaddingBottom());
        }

        tvDescription = (TextView) view.findViewById(R.id.tvDescription);
        tvSeasons = (TextView) view.findViewById(R.id.tvSeasons);
        tvSeasons.setOnClickListener(this);
        pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // The child fragment manager nests the tab fragments inside this fragment.
        adapter = new PagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never called and the "more" item does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a SeriesActivity, or this cast throws ClassCastException.
        series = ((SeriesActivity) getActivity()).getSeries();
        tvDescription.setText(series.getDescription());

        dl = new AndroidDataLoader<>();
        // The request is GET "getSeason", with the series id as digest and as seriesId, and
        // channel 808. The cache key is the full request URL, so a repeat load for the same series
        // can be served from MemCache.
        MyRequest request = new MyRequest(null, Request.Method.GET, false);
        request.addUrlPart("getSeason");
        request.setCommonParams();
        request.setDigest(series.getId());
        request.addParam("seriesId", series.getId());
        request.addParam("channelId", 808L);

        NetworkDataProvider<List<Item>> networkDataProvider = new NetworkDataProvider<>(request, NetworkDataProvider.REQUEST_CODE_GET_SEASONS, this);
        dl.addProvider(new CacheDataProvider<List<Item>>(request.getRequestUrl(), MemCache.class));
        dl.addProvider(networkDataProvider);
        // The listener is set before loadData so that every callback reaches this fragment.
        dl.setListener(this);
        dl.loadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Seasons that come after the screen has gone are not shown.
        if (dl != null) {
            dl.setListener(null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item is always shown on the action bar, with a dark icon on tablets and a white icon
        // elsewhere.
        menu.add(Menu.NONE, R.id.menu_more, Menu.NONE, R.string.more).setIcon(AndroidUtils.isTablet(App.get()) ? R.drawable.ic_more : R.drawable.ic_more_white).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_more) {
            Point point = new Point();
            int[] position = new int[2];
            // The menu item's view is found by the item id, and its centre anchors the popup. For
            // example, a 96x96 view at (1000, 50) gives the point (1048, 98).
            View view = getActivity().findViewById(item.getItemId());
            view.getLocationOnScreen(position);
            point.set(position[0] + view.getWidth() / 2, position[1] + view.getHeight() / 2);
            SeriesPopupActivity.showMenu(getActivity(), series, point);
        }
        // The super result is returned even for menu_more, so this method does not report the
        // click as consumed.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Nothing happens when loading starts.
     */
    @Override
    public void onLoadStarted() {
    }

    /**
     * status is ignored. The outcome is judged only by what onDataLoaded stored, so a null or
     * empty list shows a non-cancelable error dialog whose button finishes the activity.
     */
    @Override
    public void onLoadingFinished(int status) {
        if (seasons == null || seasons.isEmpty()) {
            Alert.showMessageAlertDialog(getActivity(), R.string.generic_error_data_loading_failed, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            }).setCancelable(false);
            return;
        }
        tvSeasons.setVisibility(View.VISIBLE);
        Item selectedSeason = null;
        // The starting season is the one whose id equals the series' seasonId, or else the first
        // season. With seasons 10, 11 and 12 and seasonId 11, season 11 is chosen; with seasonId
        // 99, season 10 is chosen.
        for (Item season : seasons) {
            if (season.getId() == series.getSeasonId()) {
                selectedSeason = season;
                break;
            }
        }
        if (selectedSeason == null) {
            selectedSeason = seasons.get(0);
        }
        selectSeason(selectedSeason);
        // With one season the label's compound drawables are removed, which matches onClick
        // ignoring taps in that case.
        if (seasons.size() <= 1) {
            tvSeasons.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Updates the label and the field, posts the series and season to EventBus subscribers, and
     * replaces the series description with the season's description.
     */
    private void selectSeason(Item item) {
        tvSeasons.setText(item.getTitle());
        selectedSeason = item;
        EventBus.getDefault().post(new SeasonSelectedEvent(series, selectedSeason));
        tvDescription.setText(selectedSeason.getDescription());

    }

    /**
     * Only stores the data. All UI work waits for onLoadingFinished.
     */
    @Override
    public void onDataLoaded(DataLoader.Result<List<Item>> result) {
        seasons = result.data;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tvSeasons) {
            // With one season or none there is nothing to pick, so no popup opens.
            if (seasons.size() <= 1) {
                return;
            }
            Point point = new Point();
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // The popup is anchored just below the label, shifted right by the two-pane horizontal
            // padding dimension.
            point.set(location[0] + getResources().getDimensionPixelOffset(R.dimen.fragment_main_two_pane_horizontal_padding), location[1] + view.getHeight());
            // This cast requires the loaded list to be an ArrayList.
            SeriesPopupActivity.pickSeason(this, (ArrayList<Item>) seasons, point, REQUEST_CODE_PICK_SEASON);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PICK_SEASON && resultCode == Activity.RESULT_OK) {
            // The picker returns the chosen season in the "selected-season" extra. Other request
            // codes and cancelled results go only to super.
            Item season = data.getParcelableExtra("selected-season");
            selectSeason(season);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public Item getSeries() {
        return series;
    }

    /**
     * Returns null until the first season has been selected.
     */
    public Item getSelectedSeason() {
        return selectedSeason;
    }

    /**
     * Inside a FragmentMainTwoPane the selection is forwarded to the parent unchanged. Otherwise
     * object must be an Item and list an ArrayList, because both are cast before starting
     * PlayerActivity.
     */
    @Override
    public void onItemSelected(Object object, int position, Object list) {
        if (getParentFragment() instanceof FragmentMainTwoPane) {
            ((FragmentMainTwoPane) getParentFragment()).onItemSelected(object, position, list);
        } else {
            PlayerActivity.start(getActivity(), (Item) object, (ArrayList<Item>) list);
        }
    }

    /**
     * Holds a fixed two-tab setup: episodes at position 0 and trailers at position 1. Tab order
     * comes from the list order, not from the tab ids.
     */
    private static class PagerAdapter extends FragmentPagerAdapter {

        private static final int TAB_TRAILERS = 1;
        private static final int TAB_EPISODES = 2;

        private static final List<Tab> TABS;

        static {
            // Built once, when the class loads, so the titles are resolved from App strings at
            // that moment.
            TABS = new ArrayList<>();
            Tab firstTab = new Tab(App.get().getString(R.string.episodes), TAB_EPISODES, FragmentEpisodes.class);
            Tab secondTab = new Tab(App.get().getString(R.string.trailers), TAB_TRAILERS, FragmentEpisodesTrailers.class);
            TABS.add(firstTab);
            TABS.add(secondTab);
        }

        PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TABS.get(position).getText();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is a new instance of the tab's fragment class, created by name with null
            // arguments. FragmentPagerAdapter calls this only when it has no fragment for that
            // position yet.
            return FragmentUtils.createFragmentInstance(TABS.get(position).get_class().getName(), null);
        }

        @Override
        public int getCount() {
            return TABS.size();
        }

        /**
         * Pairs a tab title and id with the fragment class to create for that tab.
         */
        private static class Tab {
            private String text;
            private int id;
            private Class<? extends Fragment> _class;

            public Tab(String text, int id, Class<? extends Fragment> _class) {
                this.text = text;
                this.id = id;
                this._class = _class;
            }

            public String getText() {
                return text;
            }

            public void setText(String text) {
                this.text = text;
            }

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public Class<? extends Fragment> get_class() {
                return _class;
            }

            public void set_class(Class<? extends Fragment> _class) {
                this._class = _class;
            }
        }
    }
}
