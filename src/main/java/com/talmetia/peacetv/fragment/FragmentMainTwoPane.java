/*
 * Host that shows a list fragment, created from a class name in its arguments, and routes the
 * list's selections to playback. When the inflated layout has a details container it works in
 * two-pane mode and plays the selected item in a PlayerFragment beside the list; otherwise it
 * starts PlayerActivity with the item and the full list. The player reports fullscreen changes
 * back, and the list pane is hidden or restored along with the root padding saved at creation.
 */
package com.talmetia.peacetv.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talmetia.peacetv.R;
import com.talmetia.peacetv.exoplayer.PlayerActivity;
import com.talmetia.peacetv.exoplayer.PlayerFragment;
import com.talmetia.peacetv.model.Item;
import com.talmetia.peacetv.utils.FragmentUtils;

import java.util.ArrayList;

public class FragmentMainTwoPane extends Fragment implements FragmentItemList.OnItemSelectedCallback, PlayerFragment.OnFullscreenStateChangedListener {
	private static final String ARGS_FRAGMENT_LIST_CLASS_NAME = "fragment_list_class_name";
	/**
	 * Read by FragmentItemList after a load to auto-select an item; it is true only in two-pane
	 * mode on a fresh creation, not on restore.
	 */
	public boolean mSelectFirstItemOnLoad;
	private boolean mTwoPane;
	private View rootView;
	private FrameLayout flListContainer;
	private Fragment listFragment;
	private int rootViewDefPaddingBottom;
	private int rootViewDefPaddingTop;
	private int rootViewDefPaddingLeft;
	private int rootViewDefPaddingRight;

	public static FragmentMainTwoPane newInstance(String fragmentClassName) {
		Bundle b = new Bundle();
		b.putString(ARGS_FRAGMENT_LIST_CLASS_NAME, fragmentClassName);
		FragmentMainTwoPane fr = new FragmentMainTwoPane();
		fr.setArguments(b);
		return fr;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.layout_fragment_main_two_pane, container, false);
		FrameLayout flDetailsContainer = (FrameLayout) rootView.findViewById(R.id.flDetailsContainer);
		flListContainer = (FrameLayout) rootView.findViewById(R.id.flListContainer);

		listFragment = FragmentUtils.createFragmentInstance(getArguments().getString(ARGS_FRAGMENT_LIST_CLASS_NAME), null);
		// commitAllowingStateLoss lets the transaction go through even after state was saved,
		// though it may then be missing on restore.
		getChildFragmentManager().beginTransaction().replace(R.id.flListContainer, listFragment).commitAllowingStateLoss();

		// The layout decides the mode: only a layout with flDetailsContainer gives two panes.
		if (flDetailsContainer != null) {
			mTwoPane = true;
			mSelectFirstItemOnLoad = savedInstanceState == null;
			if (listFragment instanceof FragmentLive) {
				((FragmentLive) listFragment).setActivateOnItemClick(true);
			}
		}

		// Captured once so that leaving fullscreen restores the layout's own padding after it was
		// zeroed.
		rootViewDefPaddingBottom = rootView.getPaddingBottom();
		rootViewDefPaddingTop = rootView.getPaddingTop();
		rootViewDefPaddingLeft = rootView.getPaddingLeft();
		rootViewDefPaddingRight = rootView.getPaddingRight();

		return rootView;
	}

	@Override
	public void onItemSelected(Object item, int position, Object allItems) {
		if (mTwoPane) {
			PlayerFragment fr = PlayerFragment.newInstance((Item) item);
			getChildFragmentManager().beginTransaction().replace(R.id.flDetailsContainer, fr).commitAllowingStateLoss();
		} else {
			// allItems arrives as the ArrayList built in FragmentItemList.onItemClick, so the cast
			// holds for that caller.
			PlayerActivity.start(getActivity(), (Item) item, (ArrayList<Item>) allItems);
		}
	}

	@Override
	public void onFullscreenStateChanged(boolean isFullscreen) {
		if (isFullscreen) {
			flListContainer.setVisibility(View.GONE);
			rootView.setPadding(0, 0, 0, 0);
		} else {
			flListContainer.setVisibility(View.VISIBLE);
			rootView.setPadding(rootViewDefPaddingLeft, rootViewDefPaddingTop, rootViewDefPaddingRight, rootViewDefPaddingBottom);
		}
	}

	public void onUserInterraction() {
		// The cast relies on the details pane holding a PlayerFragment, which is what
		// onItemSelected puts there.
		Fragment f = getChildFragmentManager().findFragmentById(R.id.flDetailsContainer);
		if (f != null)
			((PlayerFragment) f).onUserInteraction();
	}
}
