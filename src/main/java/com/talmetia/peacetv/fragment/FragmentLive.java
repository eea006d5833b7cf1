/*
 * Live channel list that can be narrowed by a search string entered in the hosting AbsActivity's
 * search field. filterText decides the request: when it is empty the full channel list is fetched,
 * and otherwise a search call is made with its own request code; either way the whole result comes
 * in one unpaged load. Confirming the search from the keyboard or with options item 0 stores the
 * text and reloads, and Home while search is shown clears it and reloads.
 */
package com.talmetia.peacetv.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.talmetia.peacetv.AbsActivity;
import com.talmetia.peacetv.bus.RefreshList;
import com.talmetia.peacetv.network.MyRequest;
import com.talmetia.peacetv.network.NetworkDataProvider;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.skynetsoftware.jutils.StringUtils;
import org.skynetsoftware.snet.Request;

public final class FragmentLive extends FragmentItemList {

	private String filterText;

	public static FragmentLive newInstance() {
		Bundle b = new Bundle();
		FragmentLive fr = new FragmentLive();
		fr.setArguments(b);
		return fr;
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// Registered after the base view is created and unregistered in onDestroyView, so refresh
		// events only arrive while the list exists.
		EventBus.getDefault().register(this);

		setHasOptionsMenu(true);

		// The cast requires an AbsActivity host, and the listener is set on that activity's shared
		// search field.
		final AbsActivity activity = (AbsActivity) getActivity();

		activity.getSearchEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					filterText = activity.getSearchEditText().getText().toString();
					onRefresh();
					activity.hideSearch();
				}
				// Returning false also leaves the action to the field's default handling.
				return false;
			}
		});

		return v;
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRefreshList(RefreshList refreshList) {
		onRefresh();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = super.onOptionsItemSelected(item);
		AbsActivity activity = (AbsActivity) getActivity();
		// Menu events are ignored while the parent fragment is not marked visible to the user, so
		// a hidden tab sharing the menu does not react.
		if (getParentFragment() != null && !getParentFragment().getUserVisibleHint()) {
			return result;
		}

		// The first menu event after search was opened only clears the flag and is otherwise
		// ignored.
		if (activity.isSearchJustClicked()) {
			activity.setSearchJustClicked(false);
			return result;
		}
		switch (item.getItemId()) {
			case android.R.id.home:
				if (activity.isSearchShown()) {
					filterText = null;
					activity.getSearchEditText().setText(null);
					activity.hideSearch();
					onRefresh();
				}
				break;
			// Item id 0 behaves like confirming the search from the keyboard.
			case 0:
				if (activity.isSearchShown()) {
					filterText = activity.getSearchEditText().getText().toString();
					onRefresh();
					activity.hideSearch();
				}
				break;
		}

		return result;
	}

	@Override
	protected int getRequestCode() {
		// Searches use their own request code, so their results are handled apart from the plain
		// list.
		if (!StringUtils.isEmpty(filterText)) {
			return NetworkDataProvider.REQUEST_CODE_SEARCH_LIVE;
		}
		return super.getRequestCode();
	}

	@Override
	protected MyRequest createRequest() {
		MyRequest req = new MyRequest(null, Request.Method.GET, false);
		req.setCommonParams();
		req.addParam("itemType", String.valueOf(getType()));
		if (!StringUtils.isEmpty(filterText)) {
			req.addUrlPart("searchItems");
			// The digest comes from the search text, not from the channel value used for the plain
			// list.
			req.setDigest(filterText);
			req.addParam("channelNumber", true);
			req.addParam("searchString", filterText);
			req.addParam("portalid", "273");
		} else {
			req.addUrlPart("getItemList");
			req.setDigest(808L);
			req.addParam("channelid", 808L);

		}

		return req;
	}

	@Override
	protected boolean pagedLoading() {
		return false;
	}

}
