/*
 * Lists VOD series in a grid and, once a toolbar search is submitted, lists the matching items
 * from a search request instead. The filterText field is the shared state: onOptionsItemSelected
 * sets or clears it and then refreshes, and createRequest and getRequestCode each test it to
 * choose between a searchItems request and a getSeries request. The getSeries request carries a
 * JSON filter built from the FilterManager prefs that are true. A FilterChangeEvent on the
 * EventBus triggers the same refresh, so saved filter changes show up. The keyboard's Done is
 * wired to the submit path each time this page becomes visible, and a click opens SeriesActivity.
 */
package com.talmetia.peacetv.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import com.talmetia.peacetv.AbsActivity;

import com.talmetia.peacetv.R;
import com.talmetia.peacetv.SeriesActivity;
import com.talmetia.peacetv.adapter.SelectableItemsRVArrayAdapter;
import com.talmetia.peacetv.adapter.VodSeriesAdapter;
import com.talmetia.peacetv.bus.FilterChangeEvent;
import com.talmetia.peacetv.model.Item;
import com.talmetia.peacetv.model.VODFilter;
import com.talmetia.peacetv.network.MyRequest;
import com.talmetia.peacetv.network.NetworkDataProvider;
import com.talmetia.peacetv.utils.FilterManager;
import com.talmetia.peacetv.utils.SettingsManager;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.skynetsoftware.jutils.StringUtils;
import org.skynetsoftware.snet.Request;

public class FragmentVod extends FragmentItemList {
    /**
     * Search text last submitted from the toolbar; null or empty means the page lists series. It
     * stays set across refreshes until Home clears it, and createRequest and getRequestCode both
     * branch on it, so they must change together.
     */
    private String filterText;

    public static FragmentVod newInstance() {
        Bundle args = new Bundle();

        // The arguments bundle is empty but set, so getArguments returns a bundle rather than
        // null.
        FragmentVod fragment = new FragmentVod();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate and unregistered in onDestroy, so refresh receives filter changes
        // for the fragment's whole life, including while another page is shown.
        EventBus.getDefault().register(this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Override
    protected SelectableItemsRVArrayAdapter<Item> createAdapter() {
        return new VodSeriesAdapter(getActivity(), new ArrayList<Item>());
    }

    @Override
    protected LinearLayoutManager getLayoutManager() {
        // GridLayoutManager extends LinearLayoutManager, so the grid fits the base return type;
        // the column count is read from the vod_grid_column_count integer resource.
        return new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.vod_grid_column_count), LinearLayoutManager.VERTICAL, false);
    }

    /**
     * Delivered on the main thread whatever thread posted the event, so the refresh may touch the
     * list and its adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refresh(FilterChangeEvent event) {
        onRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers a page that was already the visible one before it resumed, since
        // setUserVisibleHint may have run while there was no activity.
        if (getUserVisibleHint()) {
            submitSearchOnDone();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before the fragment is attached; getActivity is null then and
        // submitSearchOnDone would dereference it, so onResume does the wiring instead.
        if (isVisibleToUser && getActivity() != null) {
            submitSearchOnDone();
        }
    }

    /**
     * Once this page shows, the keyboard's Done submits as the search item does, so the page shown
     * (this one or Live) runs its own search.
     */
    private void submitSearchOnDone() {
        final AbsActivity activity = (AbsActivity) getActivity();
        // Replaces whatever listener the other page set on the shared search field, so the page
        // made visible last owns the Done key.
        activity.getSearchEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any other editor action returns false so the keyboard handles it as usual; Done
                // fires the menu item with id 0, which goes through options-item dispatch to
                // onOptionsItemSelected as a submit.
                return actionId == EditorInfo.IME_ACTION_DONE
                        && ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(0, 0);
            }
        });
    }

    /**
     * The toolbar search on this page finds episodes (searchItems with code 410), as FragmentLive
     * does for channels; Home while the search is shown brings the series back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AbsActivity activity = (AbsActivity) getActivity();
        // The first selection after the search opens only clears the flag, so the click that opens
        // the search box doesn't also run a search.
        if (activity.isSearchJustClicked()) {
            activity.setSearchJustClicked(false);
        } else if (activity.isSearchShown() && (item.getItemId() == 0 || item.getItemId() == android.R.id.home)) {
            // Item 0 keeps the typed text and Home sets null; e.g. typing "news" and pressing Done
            // gives filterText "news" and a searchItems request, then Home brings back a getSeries
            // request.
            filterText = item.getItemId() == 0 ? activity.getSearchEditText().getText().toString() : null;
            activity.hideSearch();
            // filterText is assigned before the refresh so the next request is built from the new
            // value.
            onRefresh();
        }
        // The base handler runs in every branch, so the item still gets its default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected MyRequest createRequest() {
        // A non-empty search text takes precedence over any saved filters; filters only shape the
        // series request.
        if (!StringUtils.isEmpty(filterText)) {
            MyRequest search = new MyRequest(null, Request.Method.GET, false);
            search.addUrlPart("searchItems");
            search.setCommonParams();
            search.setDigest(filterText);
            search.addParam("itemType", String.valueOf(getType()));
            search.addParam("searchString", filterText);
            search.addParam("portalid", "273");
            return search;
        }
        MyRequest request = new MyRequest(null, Request.Method.GET, false);
        request.addUrlPart("getSeries");
        request.setCommonParams();
        request.setDigest(808L);
        request.addParam("channelId", 808L);

        // No saved prefs means no filter param at all; prefs that are all false still send a
        // filter holding an empty genre array.
        if (!FilterManager.getAllPrefs().isEmpty()) {
            try {
                JSONObject root = new JSONObject();
                JSONObject filter = new JSONObject();
                JSONArray genres = new JSONArray();
                Map<String, ?> prefs = FilterManager.getAllPrefs();
                for (String key : prefs.keySet()) {
                    // Each stored pref must be a Boolean: the cast unboxes, and throws on null or
                    // any other type.
                    boolean value = (boolean) prefs.get(key);
                    if (!value) {
                        continue;
                    }
                    // Keys that don't match PREFS_KEY_PATTERN are skipped; group 1 names the kind
                    // and group 2 the value that is sent.
                    Matcher matcher = VODFilter.PREFS_KEY_PATTERN.matcher(key);
                    if (matcher.matches()) {
                        String type = matcher.group(1);
                        String valueString = matcher.group(2);
                        // The filter holds one sorting, so if several sorting keys are true the
                        // last one the map yields replaces the others; every true type key adds a
                        // genre.
                        if ("sorting".equals(type)) {
                            filter.put("sorting", valueString);
                        } else if ("type".equals(type)) {
                            genres.put(valueString);
                        }
                    }
                }
                // Result shape: {"filter":{"sorting":"x","genre":["a","b"]}}, sent as one string
                // param; sorting is absent when no sorting key is true.
                filter.put("genre", genres);
                root.put("filter", filter);
                request.addParam("filter", root.toString());
            } catch (JSONException e) {
                // If building the JSON fails, the filter param is not added and the request is
                // returned without it.
                if (SettingsManager.DEBUG()) {
                    e.printStackTrace();
                }
            }
        }

        return request;
    }

    @Override
    public void onItemClick(View view, Object item, int position) {
        Item episode = (Item) item;
        if (episode.getSeriesId() > 0) {
            // A search result is an episode: open its series at its season with it selected.
            Item series = new Item();
            series.setItemId(episode.getSeriesId());
            series.setSeasonId(episode.getSeasonId());
            series.setPlayItemId(episode.getId());
            item = series;
        }
        // Series rows whose seriesId is not positive are passed on unchanged.
        SeriesActivity.start(getActivity(), (Item) item);
    }

    @Override
    protected int getRequestCode() {
        // Must use the same test as createRequest, so a response is handled as search results
        // exactly when a search request was sent.
        if (!StringUtils.isEmpty(filterText)) {
            return NetworkDataProvider.REQUEST_CODE_SEARCH;
        }
        return NetworkDataProvider.REQUEST_CODE_GET_SERIES;
    }

    @Override
    public int getType() {
        return TYPE_VOD;
    }
}
