/*
 * Adapter that shows VOD series in a RecyclerView, one row per item with a title and a thumbnail.
 * The image height is set to keep a 16:9 ratio once the image has a width. Binding goes through
 * the base class hook, which then applies the selected state, and clicks go to the inherited item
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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talmetia.peacetv.R;
import com.talmetia.peacetv.model.Item;

import java.util.List;

public class VodSeriesAdapter extends SelectableItemsRVArrayAdapter<Item> {

	/**
	 * Width-to-height ratio for the thumbnail; 1.7777778 is 16 divided by 9.
	 */
	public static final float IMAGE_ASPECT = 1.7777778f;

	public VodSeriesAdapter(@NonNull Context context, @NonNull List<Item> data) {
		super(context, data);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_layout_vod_series, parent, false));
	}

	@Override
	public void _onBindViewHolder(RecyclerView.ViewHolder iholder, int position) {
		final Item item = getItem(position);
		final ViewHolder holder = (ViewHolder) iholder;
		holder.tvTitle.setText(item.getTitle());
		Glide.with(context).load(item.getThumbUri()).dontAnimate().dontTransform().into(holder.ivImage);
		// Posted so the width is measured first; a 480 px wide image gets a height of 270 px.
		holder.ivImage.post(new Runnable() {
			@Override
			public void run() {
				ViewGroup.LayoutParams params = holder.ivImage.getLayoutParams();
				params.height = (int) ((float) holder.ivImage.getWidth() / IMAGE_ASPECT);
				holder.ivImage.setLayoutParams(params);
			}
		});
		// Passes the row view, the item and the position captured when the row was bound.
		iholder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onItemClickListener != null) {
					onItemClickListener.onItemClick(iholder.itemView, item, position);
				}
			}
		});
	}

	private class ViewHolder extends RecyclerView.ViewHolder{

		private ImageView ivImage;

		private TextView tvTitle;

		ViewHolder(View itemView) {
			super(itemView);
			ivImage = itemView.findViewById(R.id.ivImage);
			tvTitle = itemView.findViewById(R.id.tvTitle);
		}
	}
}
