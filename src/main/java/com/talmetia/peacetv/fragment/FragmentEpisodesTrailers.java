/*
 * Trailer tab for one season of a series. It reuses the episode list's loading and display, but
 * asks the server for the season's trailers and plays a trailer only on a real tap. Its request
 * needs both the fragment's season and the hosting SeriesActivity's series; until both exist, no
 * request is built.
 */
package com.talmetia.peacetv.fragment;

import android.os.Bundle;
import android.view.View;

import com.talmetia.peacetv.SeriesActivity;
import com.talmetia.peacetv.network.MyRequest;
import com.talmetia.peacetv.network.NetworkDataProvider;

import org.skynetsoftware.snet.Request;

public class FragmentEpisodesTrailers extends FragmentEpisodes {

	public static FragmentEpisodesTrailers newInstance() {
		Bundle b = new Bundle();
		FragmentEpisodesTrailers fr = new FragmentEpisodesTrailers();
		fr.setArguments(b);
		return fr;
	}

	@Override
	protected MyRequest createRequest() {
		// Returning null makes FragmentItemList.loadNextPage hide its progress indicators and stop
		// without marking a load as running, so a later refresh can try again.
		if (season == null || ((SeriesActivity)getActivity()).getSeries() == null) {
			return null;
		}

		MyRequest req = new MyRequest(null, Request.Method.GET, false);
		req.addUrlPart("getSeasonTrailer");
		req.setCommonParams();
		req.setDigest(season.getId());
		req.addParam("channelId", 808L);
		req.addParam("seriesId", ((SeriesActivity)getActivity()).getSeries().getId());
		req.addParam("seasonId", season.getId());

		return req;
	}

	/**
	 * Only a tap plays a trailer: the selection on load (no view) is the episodes tab's, which this
	 * tab, loading beside it, would otherwise replace.
	 */
	@Override
	public void onItemClick(View view, Object item, int position) {
		if (view != null) {
			super.onItemClick(view, item, position);
		}
	}

	@Override
	protected int getRequestCode() {
		return NetworkDataProvider.REQUEST_CODE_GET_TRAILERS;
	}
}
