package com.talmetia.peacetv.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;

import com.talmetia.peacetv.SeriesActivity;
import com.talmetia.peacetv.adapter.EpisodesAdapter;
import com.talmetia.peacetv.adapter.SelectableItemsRVArrayAdapter;
import com.talmetia.peacetv.bus.SeasonSelectedEvent;
import com.talmetia.peacetv.model.Item;
import com.talmetia.peacetv.network.MyRequest;
import com.talmetia.peacetv.network.NetworkDataProvider;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.skynetsoftware.snet.Request;

/**
 * Fragment that renders episodes.
 */

public class FragmentEpisodes extends FragmentItemList {

	/**
	 * Set only by SeasonSelectedEvent; until then createRequest returns null.
	 */
	protected Item season;

	/**
	 * Creates new instance.
	 *
	 * @return new FragmentEpisodes instance
	 */
	public static FragmentEpisodes newInstance() {
		Bundle args = new Bundle();
		FragmentEpisodes fragment = new FragmentEpisodes();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		// Registers in onCreate and unregisters in onDestroy so season events arriving while the
		// view is gone still update the season.
		super.onCreate(savedInstanceState);
		//register eventbus
		EventBus.getDefault().register(this);
		// A season selected before this tab was built (seasons served at once, e.g. from the cache)
		// is taken from the parent: its event went out before this registered.
		if (getParentFragment() instanceof FragmentSeriesDetails) {
			season = ((FragmentSeriesDetails) getParentFragment()).getSelectedSeason();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregister EventBus
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected SelectableItemsRVArrayAdapter<Item> createAdapter() {
		return new EpisodesAdapter(getActivity(), new ArrayList<Item>());
	}

	@Override
	protected LinearLayoutManager getLayoutManager() {
		return new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
	}

	@Override
	protected MyRequest createRequest() {
		// Needs both a selected season and a loaded series on the host, which must be a
		// SeriesActivity or the cast fails.
		if (season != null && ((SeriesActivity) getActivity()).getSeries() != null) {

			MyRequest request = new MyRequest(null, Request.Method.GET, false);
			request.addUrlPart("getSeasonItems");
			request.setCommonParams();
			request.setDigest(season.getId());

			// The channel id is a fixed value, not taken from the series or season.
			request.addParam("channelId", 808L);
			request.addParam("seriesId", ((SeriesActivity) getActivity()).getSeries().getId());
			request.addParam("seasonId", season.getId());

			return request;
		}
		return null;
	}

	/**
	 * Called when season item is clicked.
	 *
	 * @param event season item clicked event
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void refresh(SeasonSelectedEvent event) {
		// A null season keeps the previous selection, but the list is still refreshed.
		if (event.getSeason() != null)
			season = event.getSeason();
		onRefresh();
	}

	@Override
	protected int getRequestCode() {
		return NetworkDataProvider.REQUEST_CODE_GET_EPISODES;
	}

	@Override
	public int getType() {
		return TYPE_VOD;
	}
}
