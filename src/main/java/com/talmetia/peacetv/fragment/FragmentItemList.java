/*
 * Base for the app's scrolling item lists: it builds a RecyclerView, fetches items page by page
 * through a DataLoader backed by a NetworkDataProvider, and hands a chosen item with the whole
 * list to an OnItemSelectedCallback taken from the parent fragment. onCreateView starts the first
 * load, and scrolling near the end, pull-to-refresh and RefreshList events trigger further loads
 * or a reload. The flags page, hasNext, loading, checking and previousTotal keep one request in
 * flight and stop paging once a short page arrives. Subclasses change the request, request code,
 * adapter, item type and whether paging is used.
 */
package com.talmetia.peacetv.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.talmetia.peacetv.MainActivity;
import com.talmetia.peacetv.R;
import com.talmetia.peacetv.adapter.LiveChannelsAdapter;
import com.talmetia.peacetv.adapter.SelectableItemsRVArrayAdapter;
import com.talmetia.peacetv.bus.RefreshList;
import com.talmetia.peacetv.exoplayer.PlayerActivity;
import com.talmetia.peacetv.model.Item;
import com.talmetia.peacetv.network.MyRequest;
import com.talmetia.peacetv.network.NetworkDataProvider;
import com.talmetia.peacetv.utils.SettingsManager;
import com.talmetia.peacetv.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.skynetsoftware.dataloader.AndroidDataLoader;
import org.skynetsoftware.dataloader.DataLoader;
import org.skynetsoftware.jutils.RVArrayAdapter;
import org.skynetsoftware.snet.Request;

public abstract class FragmentItemList extends Fragment implements DataLoader.LoadListener<List<Item>>,
        SwipeRefreshLayout.OnRefreshListener, RVArrayAdapter
        .OnItemClickListener {

    protected static final int TYPE_LIVE = 1;
    protected static final int TYPE_VOD = 2;
    protected static final int TYPE_CATCHUP = 3;
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    private RecyclerView mRecyclerView;
    private SelectableItemsRVArrayAdapter<Item> mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Count of non-empty pages received since the last refresh; the next request's range starts at
     * page * 1000 + 1.
     */
    private int page;
    /**
     * Cleared once a page returns fewer than 1000 items or paging is off; loadNextPage then does
     * nothing until onRefresh sets it again.
     */
    private boolean hasNext = true;
    private ProgressBar pbLoading;
    private DataLoader<List<Item>> dataLoader;
    /**
     * True from the start of a request until onDataLoaded runs, so scrolling during a load cannot
     * start a second one.
     */
    private boolean loading = false;
    /**
     * Works with checking to stop repeated loads while the list has not grown: checking is set
     * after a load is triggered and cleared only once the item count exceeds previousTotal.
     */
    private int previousTotal = 0;
    private boolean checking = true;
    // These are saved for computing whether to load more content
    private int visibleItemCount;
    private int totalItemCount;
    private int firstVisibleItem;
    private LinearLayoutManager mLayoutManager;
    private boolean mActivateOnItemClick;
    private NetworkDataProvider<List<Item>> mNetworkDataProvider;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_frament_live, container, false);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.rvLive);

        // The manager is kept because checkLoadMore reads the item count and the first visible
        // position from it.
        mLayoutManager = getLayoutManager();

        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = createAdapter();
        mAdapter.setActivatedOnClick(mActivateOnItemClick);
        mRecyclerView.setAdapter(mAdapter);

        pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // Initialize the DataLoader
        dataLoader = new AndroidDataLoader<>();
        dataLoader.setListener(this);

        // initialize on scroll listener
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // RecyclerView also reports a (0,0) scroll after layout changes; only real
                // movement triggers the end-of-list check.
                if (dx == 0 && dy == 0) return;

                checkLoadMore();
            }
        });

        // start loading data
        loadNextPage();

        mAdapter.setOnItemClickListener(this);

        return v;
    }

    protected SelectableItemsRVArrayAdapter<Item> createAdapter() {
        return new LiveChannelsAdapter(getActivity(), new ArrayList<Item>());
    }

    public SelectableItemsRVArrayAdapter<Item> getAdapter() {
        return mAdapter;
    }

    protected LinearLayoutManager getLayoutManager() {
        return new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the listener keeps a load that finishes after destruction from calling back
        // into this fragment's views.
        if (dataLoader != null) {
            dataLoader.setListener(null);
        }
    }

    /**
     * Runs on the main thread for each RefreshList event posted to a bus this fragment is
     * registered with, and reloads from the first page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshList(RefreshList refreshList) {
        onRefresh();
    }

    // listener method when scrolling up and down to determine if loading more is necessary
    private void checkLoadMore() {
        visibleItemCount = mRecyclerView.getChildCount();
        totalItemCount = mLayoutManager.getItemCount();
        firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

        // Example: after page one the count is 1001 (1000 items plus the loader row), which
        // exceeds previousTotal 0, so checking clears and previousTotal becomes 1001.
        if (checking) {
            if (totalItemCount > previousTotal) {
                checking = false;
                previousTotal = totalItemCount;
            }
        }
        // Loads when six or fewer rows lie beyond the visible ones: with 1001 rows, 10 visible and
        // the first visible at 985, 1001 - 10 = 991 <= 985 + 6, so the next page is requested.
        if (!checking && (totalItemCount - visibleItemCount)
                <= (firstVisibleItem + 6)) {
            // End has been reached
            loadNextPage();

            // Re-arms the guard so that further scrolls wait until the new page has grown the list
            // past previousTotal.
            checking = true;
        }
    }

    // prepare request and loading the new page
    public void loadNextPage() {
        if (loading || !hasNext) return;

        MyRequest req = createRequest();
        // A null request means the subclass lacks what it needs; the indicators are cleared and
        // loading stays false, so a later call can try again.
        if (req == null) {
            pbLoading.setVisibility(View.GONE);
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }
        loading = true;

        // Example: page 0 gives range 1-1000 and page 1 gives 1001-2000; unpaged lists send no
        // range at all.
        int from = page * 1000;
        if (pagedLoading()) {
            from = from + 1;
            int to = from + 999;
            req.addParam("range", from + "-" + to);
        }

        // A new provider is built for each request, so the request code and parameters reflect the
        // subclass state at this moment, such as a search filter.
        mNetworkDataProvider = new NetworkDataProvider<>(req, getRequestCode(), getActivity(), (Object[]) null);
        dataLoader.clearProviders();
        dataLoader.addProvider(mNetworkDataProvider);
        // Any earlier load is cancelled before this one is started.
        dataLoader.cancel();
        dataLoader.loadData();
    }

    protected boolean pagedLoading() {
        return true;
    }

    protected int getRequestCode() {
        return NetworkDataProvider.REQUEST_CODE_ITEM_LIST;
    }

    protected MyRequest createRequest() {
        MyRequest req = new MyRequest(null, Request.Method.GET, false);
        req.addUrlPart("getItemList");
        req.setCommonParams();
        // The digest is set from the same value that is sent as channelid.
        req.setDigest(808L);
        req.addParam("channelid", 808L);
        req.addParam("itemType", String.valueOf(getType()));

        return req;
    }

    public int getType() {
        return TYPE_LIVE;
    }

    @Override
    public void onRefresh() {
        // The cancel comes before the paging state is reset, and loading is cleared so that an
        // interrupted request does not block the loadNextPage call below.
        mSwipeRefreshLayout.setRefreshing(true);
        dataLoader.cancel();
        page = 0;
        hasNext = true;
        loading = false;
        previousTotal = 0;
        firstVisibleItem = 0;
        visibleItemCount = 0;
        totalItemCount = 0;
        mAdapter.clear();
        loadNextPage();

    }

    @Override
    public void onLoadStarted() {

    }

    @Override
    public void onLoadingFinished(int status) {
        // Both indicators are hidden here whatever the status is.
        pbLoading.setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onDataLoaded(DataLoader.Result<List<Item>> result) {
        // The trailing loader row added after the previous page is removed first, so new items
        // follow the real items directly.
        if (mAdapter.getItemCount() > 0 && mAdapter.getItem(mAdapter.getItemCount() - 1).isLoader()) {
            mAdapter.remove(mAdapter.getItemCount() - 1);
            mAdapter.notifyDataSetChanged();
        }
        // Only status 1001 with non-null data counts as a result here; any other outcome goes to
        // the else branch.
        if (result.status == 1001 && result.data != null) {
            if (!result.data.isEmpty()) {
                page++;

                mAdapter.addAll(result.data, false);
                // Auto-selection runs when a FragmentMainTwoPane parent or grandparent asks for
                // selection on load; the chosen item goes through onItemClick with a null view,
                // which subclasses can use to tell it apart from a tap.
                if (getParentFragment() instanceof FragmentMainTwoPane && ((FragmentMainTwoPane) getParentFragment()).mSelectFirstItemOnLoad
                        ||
                        getParentFragment() != null && getParentFragment().getParentFragment() instanceof FragmentMainTwoPane && ((FragmentMainTwoPane) getParentFragment().getParentFragment()).mSelectFirstItemOnLoad
                        && page == 1) {
                    // check if we have item to play
                    long playItemId = -1;
                    // A series detail parent names the item to resume; otherwise the current item
                    // of a hosting PlayerActivity is used.
                    if (getParentFragment() instanceof FragmentSeriesDetails) {
                        playItemId = ((FragmentSeriesDetails) getParentFragment()).getSeries().getPlayItemId();
                    } else {
                        if (getActivity() instanceof PlayerActivity) {
                            playItemId = ((PlayerActivity) getActivity()).getItem().getId();
                        }
                    }
                    // If yes - select it
                    Item item = null;
                    int position = 0;
                    if (playItemId > 0) {
                        for (int i = 0; i < mAdapter.getItemCount(); i++) {
                            if (mAdapter.getItem(i).getItemId() == playItemId) {
                                item = mAdapter.getItem(i);
                                position = i;
                                break;
                            }
                        }
                    }
                    // If no id is given, or the id is not in the list, the first item is chosen
                    // with position still 0.
                    if (item == null) {
                        item = mAdapter.getItem(0);
                    }
                    onItemClick(null, item, position);
                }
            }

            // A page shorter than 1000 items is taken as the last one; unpaged lists always stop
            // after one load.
            if (result.data.size() < 1000 || !pagedLoading()) {
                hasNext = false;

            }

            // add loader item if data was downloaded successfully, loader doesn't exists, and next data exists
            if (hasNext) {
                // The loader row is a placeholder Item flagged with setLoader, and it is removed
                // again when the next page arrives.
                Item loaderItem = new Item();
                loaderItem.setLoader(true);
                mAdapter.add(loaderItem);
            }
        } else {
            // A failed first page leaves an empty list, while a failure on a later page keeps the
            // rows already shown.
            if (page == 0) {
                mAdapter.clear();
            }
        }
        loading = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending play item from MainActivity takes precedence and is consumed; otherwise a
        // selected item id is matched against the loaded rows.
        if (getActivity() instanceof MainActivity) {
            MainActivity ma = (MainActivity) getActivity();
            if (ma.getPlayItem() != null) {
                onItemClick(null, ma.getPlayItem(), 0);
                ma.setPlayItem(null);
            } else {
                if (ma.getSelectedItemId() > 0) {
                    if (!mAdapter.isEmpty()) {
                        for (int i = 0; i < mAdapter.getItemCount(); i++) {
                            if (mAdapter.getItem(i).getItemId() == ma.getSelectedItemId()) {
                                onItemClick(null, mAdapter.getItem(i), i);
                                break;
                            }
                        }
                        // The id is cleared whenever the adapter has rows, matched or not, so an
                        // empty list keeps it for a later resume.
                        ma.setSelectedItemId(-1);
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(View view, Object item, int position) {
        // Items that are neither free nor subscribed only show an alert; no callback or activation
        // follows.
        if (!((Item) item).isFree() && !((Item) item).isSubscribed()) {
            Utils.showNotSubscribedAlert(getActivity());
        } else {
            // The callback gets a copy of every adapter row, including a trailing loader row if
            // one is present.
            List<Item> items = new ArrayList<>();
            for (int i = 0; i < getAdapter().getItemCount(); i++) {
                items.add(getAdapter().getItem(i));
            }
            // Episode lists are reversed when descending sort is set, while position stays the
            // adapter index.
            if (this instanceof FragmentEpisodes && !SettingsManager.isEpisodeSortingAscending()) {
                Collections.reverse(items);
            }
            onItemSelectedCallback.onItemSelected(item, position, items);
            setActivatedPosition(position);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Selections go to a parent fragment that implements the callback; otherwise the no-op
        // callback absorbs them.
        if (getParentFragment() instanceof OnItemSelectedCallback) {
            onItemSelectedCallback = (OnItemSelectedCallback) getParentFragment();
        } else {
            onItemSelectedCallback = sDummyCallbacks;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onItemSelectedCallback = sDummyCallbacks;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a real activation is saved, since INVALID_POSITION means no row has been activated.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        mActivateOnItemClick = activateOnItemClick;
        // Before onCreateView the adapter is null; the stored flag is applied when the adapter is
        // created there.
        if (mAdapter != null) {
            mAdapter.setActivatedOnClick(activateOnItemClick);
        }
    }

    private void setActivatedPosition(int position) {
        mAdapter.activate(position);
        mActivatedPosition = position;
    }

    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * A dummy implementation of the {@link OnItemSelectedCallback} interface that does
     * nothing. Used when no parent fragment implements the callback.
     */
    private static OnItemSelectedCallback sDummyCallbacks = new OnItemSelectedCallback() {
        @Override
        public void onItemSelected(Object item, int position, Object extra) {
        }
    };
    private OnItemSelectedCallback onItemSelectedCallback = sDummyCallbacks;


    public interface OnItemSelectedCallback {
        void onItemSelected(Object item, int position, Object allItems);
    }
}
