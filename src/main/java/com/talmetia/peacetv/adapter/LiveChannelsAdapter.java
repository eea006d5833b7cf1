/*
 * Adapter that shows live channels in a RecyclerView, one row per item with name, channel number,
 * thumbnail and a lock icon for locked channels. Rows are bound through the base class hook
 * _onBindViewHolder, after which the base class applies the selected state. Thumbnail height is
 * fixed to a 16:9 ratio once the view has its width, and row clicks go to the inherited item
 * listener.
 */
package com.talmetia.peacetv.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talmetia.peacetv.R;
import com.talmetia.peacetv.model.Item;
import com.talmetia.peacetv.utils.LocaleManager;

import java.text.NumberFormat;
import java.util.List;

public class LiveChannelsAdapter extends SelectableItemsRVArrayAdapter<Item> {

	/**
	 * Built once when the class loads, from the locale current at that moment; later locale
	 * changes do not affect it.
	 */
	public static final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance(LocaleManager.getInstance().getCurrentLocale());

	/**
	 * Width-to-height ratio used to size the channel image; 1.7777778 is 16 divided by 9.
	 */
	public static final float IMAGE_ASPECT = 1.7777778f;

	public LiveChannelsAdapter(@NonNull Context context, @NonNull List<Item> data) {
		super(context, data);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_layout_channel, parent, false));
	}

	@Override
	public void _onBindViewHolder(RecyclerView.ViewHolder iholder, int position) {
		final Item channel = getItem(position);
		final ViewHolder holder = (ViewHolder) iholder;
		holder.tvName.setText(channel.getTitle());
		// String.valueOf is needed because setText with an int would be read as a string resource
		// id.
		holder.tvChannelNumber.setText(String.valueOf(channel.getLiveChannelNumber()));
		Glide.with(context).load(channel.getThumbUri()).dontAnimate().dontTransform().into(holder.ivChannelImage);
		// The lock is visible only when the channel is neither free nor subscribed.
		holder.ivLock.setVisibility(channel.isFree() || channel.isSubscribed() ? View.GONE : View.VISIBLE);
		// Runs after layout so getWidth returns the real width; a width of 640 px gives a height
		// of 360 px.
		holder.ivChannelImage.post(new Runnable() {
			@Override
			public void run() {
				ViewGroup.LayoutParams params = holder.ivChannelImage.getLayoutParams();
				params.height = (int) ((float) holder.ivChannelImage.getWidth() / IMAGE_ASPECT);
				holder.ivChannelImage.setLayoutParams(params);
			}
		});
		// The listener passes the bound item and the position captured at bind time.
		iholder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onItemClickListener != null) {
					onItemClickListener.onItemClick(iholder.itemView, channel, position);
				}
			}
		});
	}

	private class ViewHolder extends RecyclerView.ViewHolder{

		private ImageView ivChannelImage;

		private TextView tvName;

		private TextView tvChannelNumber;

		private LinearLayout llTitleContainer;

		private ImageView ivLock;

		ViewHolder(View itemView) {
			super(itemView);
			ivChannelImage = itemView.findViewById(R.id.ivChannelImage);
			tvName = itemView.findViewById(R.id.tvName);
			tvChannelNumber = itemView.findViewById(R.id.tvChannelNumber);
			llTitleContainer = itemView.findViewById(R.id.llTitleContainer);
			ivLock = itemView.findViewById(R.id.ivLock);
		}
	}
}
