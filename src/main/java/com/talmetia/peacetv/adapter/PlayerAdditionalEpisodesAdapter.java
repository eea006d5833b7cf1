/*
 * Adapter for the player screen's list, which mixes two row kinds chosen by each wrapper's view
 * type: episode rows with thumbnail and title, and a header row with an EPG timeline. For live
 * items and for catchup items with a parent, binding a header builds a data loader that reads the
 * timeline first from a memory cache and then from a timeline network request, and feeds the
 * result into the EPGView. Each header bind replaces the loader in the shared epgLoader field.
 * When a header row is recycled, that loader's listener is cleared. The context must be an
 * Activity for the network provider, and it must be a PlayerActivity for playback from the EPG.
 */
package com.talmetia.peacetv.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talmetia.peacetv.App;
import com.talmetia.peacetv.R;
import com.talmetia.peacetv.epg.EPGActivity;
import com.talmetia.peacetv.epg.EPGClickListenerImpl;
import com.talmetia.peacetv.epg.EPGDataImpl;
import com.talmetia.peacetv.epg.EPGView;
import com.talmetia.peacetv.exoplayer.PlayerActivity;
import com.talmetia.peacetv.model.Item;
import com.talmetia.peacetv.model.ItemWrapper;
import com.talmetia.peacetv.network.MyRequest;
import com.talmetia.peacetv.network.NetworkDataProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.skynetsoftware.dataloader.AndroidDataLoader;
import org.skynetsoftware.dataloader.CacheDataProvider;
import org.skynetsoftware.dataloader.DataLoader;
import org.skynetsoftware.dataloader.MemCache;
import org.skynetsoftware.jutils.AndroidUtils;
import org.skynetsoftware.jutils.RVArrayAdapter;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.ResponseHandler;

public class PlayerAdditionalEpisodesAdapter extends RVArrayAdapter<ItemWrapper> {

	/**
	 * Holds only the loader created by the most recent header bind; each bind overwrites it.
	 */
	private DataLoader<List<Item>> epgLoader;

	public PlayerAdditionalEpisodesAdapter(@NonNull Context context, @NonNull List<ItemWrapper> data) {
		super(context, data);
	}

	@Override
	public int getItemViewType(int position) {
		// The row kind comes from the wrapper itself, so the same list can mix episode rows and
		// header rows.
		return getItem(position).getViewType();
	}

	// view type 1 is an episode row, 0 the description row with the EPG
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == ItemWrapper.VIEW_TYPE_ITEM) {
			return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_additional_episode_item, parent, false), viewType);
		} else {
			// Every view type other than VIEW_TYPE_ITEM gets the header layout.
			return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.player_fragment_content_inc, parent, false), viewType);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder iholder, int position) {
		final ItemWrapper wrapper = getItem(position);
		final Item item = wrapper.getItem();
		final ViewHolder holder = (ViewHolder) iholder;
		if (getItemViewType(position) == ItemWrapper.VIEW_TYPE_ITEM) {
			Glide.with(context).load(item.getThumbUri()).dontAnimate().dontTransform().into(holder.ivPhoto);
			holder.tvTitle.setText(item.getTitle());

			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onItemClickListener != null) {
						onItemClickListener.onItemClick(holder.itemView, wrapper, position);
					}
				}
			});

			// Selection comes from the wrapper, not from the item.
			holder.itemView.setSelected(wrapper.isSelected());

		} else {
			// Header rows always hide the description and show the "next" label.
			holder.tvDescription.setVisibility(View.GONE);
			holder.tvNext.setVisibility(View.VISIBLE);

			// The EPG starts hidden. It is shown only for live items, or for catchup items that
			// have a parent.
			holder.flEpg.setVisibility(View.GONE);
			if (!(item.isLive() || (item.isCatchup() && item.getParent() != null))) {
				holder.flEpg.setVisibility(View.GONE);
			} else {
				holder.flEpg.setVisibility(View.VISIBLE);
				holder.epgView.setEPGClickListener(new EPGClickListenerImpl(holder.epgView, item) {

					@Override
					public void watchFromBeginning(Item item, List<Item> itemsPlayed) {
						// Plays the chosen programme only on non-tablet devices, and only when the
						// adapter's context is a PlayerActivity; otherwise the click does nothing.
						if (!AndroidUtils.isTablet(App.get()) && PlayerAdditionalEpisodesAdapter.this.context instanceof PlayerActivity) {
							item.setItemsFilterSelf(item.getItems());
							((PlayerActivity) PlayerAdditionalEpisodesAdapter.this.context).playNewVideo(item);
						}
					}
				});

				epgLoader = new AndroidDataLoader<>();
				// A catchup item uses its parent's id, so it shares the parent channel's cache
				// entry; for example "epg_" plus the parent id.
				CacheDataProvider cacheProvider = new CacheDataProvider<>(item.isCatchup() ? "epg_" + item.getParent().getId() : "epg_" + item.getId(), MemCache.class);
				MyRequest request = new MyRequest(null, Request.Method.POST, false);
				request.addUrlPart("getTimeline");
				request.setCommonParams();
				// The digest and the itemid parameter use the same id as the cache key.
				request.setDigest(item.isCatchup() ? item.getParent().getId() : item.getId());
				request.addParam("itemid", item.isCatchup() ? item.getParent().getId() : item.getId());

				// The requested window runs from now minus the view's look-back to now plus its
				// look-forward.
				long timeMillis = System.currentTimeMillis();
				long startMillis = timeMillis - holder.epgView.getTimeBackMillis();
				long endMillis = timeMillis + holder.epgView.getTimeForwardMillis();

				request.addParam("startdate", EPGActivity.DATE_FORMAT.format(startMillis));
				request.addParam("starttime", EPGActivity.TIME_FORMAT.format(startMillis));
				// The duration is sent in minutes; a 2 h look-back and a 4 h look-forward give
				// 21,600,000 ms / 60 / 1000 = 360.
				request.addParam("duration", String.valueOf((endMillis - startMillis) / 60 / 1000));

				request.setResponseMessagePolicy(new ResponseHandler.ResponseMessagePolicy().showErrorMessages(false).showSuccessMessages(false));
				// Casts the context to Activity, so this adapter must be built with an Activity
				// context. This provider gets the item's own id even for catchup items.
				NetworkDataProvider networkProvider = new NetworkDataProvider<>(request, NetworkDataProvider.REQUEST_CODE_ITEM_EPG, (Activity) context, item.getId());
				// The providers are listed in order: memory cache first, then the network request.
				List providers = new ArrayList<>();
				providers.add(cacheProvider);
				providers.add(networkProvider);

				epgLoader.setProviders(providers);
				epgLoader.setListener(new DataLoader.LoadListener<List<Item>>() {
					@Override
					public void onDataLoaded(DataLoader.Result<List<Item>> result) {
						// Only a result with status 1001 and non-null data is applied to the item
						// and the view.
						if ((result.status == 1001) && result.data != null) {
							item.setItems(result.data);
							// The EPG shows a single row: this item, with the loaded programmes as
							// its items.
							holder.epgView.setEPGData(new EPGDataImpl(Collections.singletonList(item)));
							holder.epgView.recalculateAndRedraw(false);
						}
					}

					@Override
					public void onLoadingFinished(int status) {
						holder.pbEpgLoading.setVisibility(View.GONE);
					}

					@Override
					public void onLoadStarted() {
						holder.pbEpgLoading.setVisibility(View.VISIBLE);
					}
				});
				// The bar is hidden before loading starts; onLoadStarted shows it and
				// onLoadingFinished hides it again.
				holder.pbEpgLoading.setVisibility(View.GONE);
				epgLoader.loadData();
			}
		}
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		// Only header rows own a loader, and only the latest loader's listener is cleared.
		if (holder.getItemViewType() == ItemWrapper.VIEW_TYPE_HEADER) {
			if (epgLoader != null) {
				epgLoader.setListener(null);
			}
		}
		super.onViewRecycled(holder);
	}

	private class ViewHolder extends RecyclerView.ViewHolder {

		private ImageView ivPhoto;

		private TextView tvTitle;

		private TextView tvDescription;

		private TextView tvNext;

		private EPGView epgView;

		private ProgressBar pbEpgLoading;

		private View flEpg;

		ViewHolder(View itemView, int viewType) {
			super(itemView);
			// Only the views of the row's own layout are looked up; the fields for the other kind
			// stay null.
			if (viewType != ItemWrapper.VIEW_TYPE_HEADER) {
				ivPhoto = itemView.findViewById(R.id.ivPhoto);
				tvTitle = itemView.findViewById(R.id.tvTitle);
			} else {
				tvDescription = itemView.findViewById(R.id.tvDescription);
				tvNext = itemView.findViewById(R.id.tvNext);
				epgView = itemView.findViewById(R.id.epg);
				pbEpgLoading = itemView.findViewById(R.id.pbEpgLoading);
				flEpg = itemView.findViewById(R.id.flEpg);
			}
		}
	}
}
