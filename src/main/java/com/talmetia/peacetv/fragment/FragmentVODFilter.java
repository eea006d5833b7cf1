/*
 * Lets the user pick VOD filters in an expandable list of groups whose children can be selected.
 * The filter objects are static, so their selected state is shared by every instance and starts
 * from what FilterManager has stored. A background task builds the group list: DEFAULT and
 * SORTING, then TYPE with one child per genre when genres load. The same task also refills
 * CHANNEL's children from the live channel list. Clicks change only the in-memory state. save()
 * writes every child's state back to FilterManager and posts a FilterChangeEvent.
 */
package com.talmetia.peacetv.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.talmetia.peacetv.App;
import com.talmetia.peacetv.R;
import com.talmetia.peacetv.adapter.VODFilterAdapter;
import com.talmetia.peacetv.bus.FilterChangeEvent;
import com.talmetia.peacetv.model.Genre;
import com.talmetia.peacetv.model.Item;
import com.talmetia.peacetv.model.VODFilter;
import com.talmetia.peacetv.network.MyRequest;
import com.talmetia.peacetv.network.NetworkDataProvider;
import com.talmetia.peacetv.utils.FilterManager;
import com.talmetia.peacetv.widget.AnimatedExpandableListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.skynetsoftware.dataloader.AndroidDataLoader;
import org.skynetsoftware.dataloader.CacheDataProvider;
import org.skynetsoftware.dataloader.DataLoader;
import org.skynetsoftware.dataloader.MemCache;
import org.skynetsoftware.snet.Request;

public class FragmentVODFilter extends Fragment {

    /**
     * The string given to each filter is its type. The child-click handler treats children of type
     * "sorting" as one exclusive choice and toggles every other type.
     */
    private static final VODFilter DEFAULT = new VODFilter("category");
    private static final VODFilter SORTING = new VODFilter("category");
    private static final VODFilter SORTING_NAME = new VODFilter("sorting");
    private static final VODFilter SORTING_MOST_RECENT = new VODFilter("sorting");
    private static final VODFilter SORTING_TOP_RATED = new VODFilter("sorting");
    private static final VODFilter SORTING_MOST_VIEWED = new VODFilter("sorting");
    private static final VODFilter TYPE = new VODFilter("category");
    private static final VODFilter CHANNEL = new VODFilter("category");

    static {
        DEFAULT.setTitle(App.get().getString(R.string._default));
        // The group-click handler recognises this group by the id "default".
        DEFAULT.setId("default");

        SORTING.setTitle(App.get().getString(R.string.sorting));
        SORTING.setIcon(R.drawable.ic_order);

        SORTING_NAME.setTitle(App.get().getString(R.string.name));
        SORTING_NAME.setId("2");
        // Name sorting is marked as the default, so resetting to defaults selects it.
        SORTING_NAME.setDefaultSelected(true);
        // The stored state is looked up by the filter's prefs key, falling back to the filter's
        // default.
        SORTING_NAME.setSelected(FilterManager.getFilter(SORTING_NAME.getPrefsKey(), SORTING_NAME.getDefaultSelected()));
        SORTING_MOST_RECENT.setTitle(App.get().getString(R.string.most_recent));
        SORTING_MOST_RECENT.setId("1");
        SORTING_MOST_RECENT.setSelected(FilterManager.getFilter(SORTING_MOST_RECENT.getPrefsKey(), SORTING_MOST_RECENT.getDefaultSelected()));
        SORTING_TOP_RATED.setTitle(App.get().getString(R.string.top_rated));
        SORTING_TOP_RATED.setId("3");
        SORTING_TOP_RATED.setSelected(FilterManager.getFilter(SORTING_TOP_RATED.getPrefsKey(), SORTING_TOP_RATED.getDefaultSelected()));
        SORTING_MOST_VIEWED.setTitle(App.get().getString(R.string.most_viewed));
        SORTING_MOST_VIEWED.setId("4");
        SORTING_MOST_VIEWED.setSelected(FilterManager.getFilter(SORTING_MOST_VIEWED.getPrefsKey(), SORTING_MOST_VIEWED.getDefaultSelected()));
        // Three sorting options become children of SORTING, and these are what the
        // exclusive-choice loop walks.
        SORTING.getSubFilters().add(SORTING_NAME);
        SORTING.getSubFilters().add(SORTING_MOST_RECENT);
        SORTING.getSubFilters().add(SORTING_TOP_RATED);

        TYPE.setTitle(App.get().getString(R.string.type));
        TYPE.setIcon(R.drawable.ic_type);

        CHANNEL.setTitle(App.get().getString(R.string.channel));
        CHANNEL.setIcon(R.drawable.ic_live_tab);
    }

    private VODFilterAdapter adapter;

    public static FragmentVODFilter newInstance() {
        Bundle arguments = new Bundle();
        FragmentVODFilter fragment = new FragmentVODFilter();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_fragment_vod_filter, container, false);

        AnimatedExpandableListView ivFilter = (AnimatedExpandableListView) view.findViewById(R.id.ivFilter);
        // adapter is read when a click happens, not when the listener is set, so assigning it
        // below is enough. Clicking an unselected DEFAULT group resets every child in every group
        // to its default. Returning false lets the normal expand and collapse still happen.
        ivFilter.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                VODFilter filter = (VODFilter) adapter.getGroup(groupPosition);
                if ("default".equals(filter.getId()) && !filter.isSelected()) {
                    for (int i = 0; i < adapter.getGroupCount(); i++) {
                        for (int j = 0; j < adapter.getChildrenCount(i); j++) {
                            filter = (VODFilter) adapter.getChild(i, j);
                            filter.setSelected(filter.getDefaultSelected());
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
                return false;
            }
        });
        adapter = new VODFilterAdapter(getActivity(), new ArrayList<VODFilter>());
        ivFilter.setAdapter(adapter);
        ivFilter.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // A sorting child acts like a radio button. Clicking "1" selects most recent and
                // clears "2" and "3", and clicking the selected one leaves it selected. Any other
                // child toggles.
                VODFilter filter = (VODFilter) adapter.getChild(groupPosition, childPosition);
                boolean selected = filter.isSelected();
                if ("sorting".equals(filter.getType())) {
                    for (VODFilter subFilter : SORTING.getSubFilters()) {
                        subFilter.setSelected(subFilter.getId().equals(filter.getId()));
                    }
                } else {
                    filter.setSelected(!selected);
                }
                adapter.notifyDataSetChanged();
                return false;
            }
        });
        // Filters are loaded off the main thread, and the adapter is filled when the task
        // finishes.
        new ATLoadFilter(this).execute();
        return view;
    }

    /**
     * Clearing first drops stored keys for filters that are no longer listed. Only children are
     * saved, not groups. The event is posted after all writes are done.
     */
    public void save() {
        FilterManager.clearFilter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            for (int j = 0; j < adapter.getChildrenCount(i); j++) {
                VODFilter filter = (VODFilter) adapter.getChild(i, j);
                FilterManager.setFilter(filter.getPrefsKey(), filter.isSelected());
            }
        }
        EventBus.getDefault().post(new FilterChangeEvent());
    }

    /**
     * Static and holding only a weak reference, so a running task does not keep the fragment
     * alive.
     */
    private static class ATLoadFilter extends AsyncTask<Void, Void, List<VODFilter>> {

        private WeakReference<FragmentVODFilter> ref;

        ATLoadFilter(FragmentVODFilter fragmentVODFilter) {
            this.ref = new WeakReference<>(fragmentVODFilter);
        }

        @Override
        protected List<VODFilter> doInBackground(Void... voids) {
            List<VODFilter> items = new ArrayList<>();
            items.add(DEFAULT);
            items.add(SORTING);

            DataLoader dl = new AndroidDataLoader<>();
            MyRequest request = new MyRequest(null, Request.Method.GET, false);
            request.addUrlPart("getGenre");
            request.setCommonParams();
            request.setDigest(808L);

            request.addParam("channelId", 808L);

            NetworkDataProvider<List<Genre>> networkDataProvider = new NetworkDataProvider<>(request, NetworkDataProvider.REQUEST_CODE_GET_GENRES);
            dl.addProvider(new CacheDataProvider<List<Genre>>(request.getRequestUrl(), MemCache.class));
            dl.addProvider(networkDataProvider);
            DataLoader.Result<List<Genre>> result = dl.loadData(true);

            // TYPE appears only when genres are returned. Its children are cleared first because
            // TYPE is static and would otherwise gather duplicates on every load. Each genre child
            // takes the genre id as its id, and its selection is read from FilterManager,
            // defaulting to unselected.
            if (result.data != null && !result.data.isEmpty()) {
                items.add(TYPE);
                TYPE.getSubFilters().clear();
                for (Genre genre : result.data) {
                    VODFilter filter = new VODFilter("type");
                    filter.setTitle(genre.getTitle());
                    filter.setId(String.valueOf(genre.getId()));
                    filter.setSelected(FilterManager.getFilter(filter.getPrefsKey(), false));
                    TYPE.getSubFilters().add(filter);
                }
            }

            DataLoader channelLoader = new AndroidDataLoader<>();
            MyRequest channelRequest = new MyRequest(null, Request.Method.GET, false);
            channelRequest.addUrlPart("getItemList");
            channelRequest.setCommonParams();
            channelRequest.setDigest(808L);

            // This request uses the parameter name "channelid", and asks for items of the live
            // type.
            channelRequest.addParam("channelid", 808L);
            channelRequest.addParam("itemType", String.valueOf(FragmentItemList.TYPE_LIVE));

            NetworkDataProvider<List<Item>> channelProvider = new NetworkDataProvider<>(channelRequest, NetworkDataProvider.REQUEST_CODE_ITEM_LIST);
            channelLoader.addProvider(new CacheDataProvider<List<Item>>(channelRequest.getRequestUrl(), MemCache.class));
            channelLoader.addProvider(channelProvider);
            DataLoader.Result<List<Item>> channelResult = channelLoader.loadData(true);

            // CHANNEL is static too, so its children are cleared and rebuilt the same way, but
            // only when channels are returned.
            if (channelResult.data != null && !channelResult.data.isEmpty()) {
                CHANNEL.getSubFilters().clear();
                for (Item channel : channelResult.data) {
                    VODFilter filter = new VODFilter("channel");
                    filter.setTitle(channel.getTitle());
                    filter.setId(String.valueOf(channel.getId()));
                    filter.setSelected(FilterManager.getFilter(filter.getPrefsKey(), false));
                    CHANNEL.getSubFilters().add(filter);
                }
            }

            return items;
        }

        @Override
        protected void onPostExecute(List<VODFilter> vodFilters) {
            // If the fragment has already been collected, the result is dropped.
            FragmentVODFilter fragment = ref.get();
            if (fragment != null) {
                fragment.adapter.addAll(vodFilters, true);
            }
        }
    }
}
