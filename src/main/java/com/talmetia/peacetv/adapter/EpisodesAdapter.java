/*
 * Adapter that shows a list of episodes in a RecyclerView: it inflates one episode row per item
 * and binds its title, thumbnail, shortened duration and a play or padlock icon. Binding runs
 * through the base class, which calls _onBindViewHolder and then marks the row selected from the
 * item's activated flag. Clicks go to the listener inherited from the base adapter.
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

public class EpisodesAdapter extends SelectableItemsRVArrayAdapter<Item> {

	/**
	 * Width-to-height ratio used to derive the thumbnail height; 1.7777778 is 16 divided by 9.
	 */
	public static final float IMAGE_ASPECT = 1.7777778f;

	public EpisodesAdapter(@NonNull Context context, @NonNull List<Item> data) {
		super(context, data);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_layout_episode, parent, false));
	}

	@Override
	public void _onBindViewHolder(RecyclerView.ViewHolder iholder, int position) {
		Item episode = getItem(position);
		final ViewHolder holder = (ViewHolder) iholder;
		holder.tvTitle.setText(episode.getTitle());
		Glide.with(context).load(episode.getThumbUri()).dontAnimate().dontTransform().into(holder.ivImage);
		// Shows the play icon when the episode is free or subscribed; otherwise it shows the
		// padlock.
		holder.ivPlay.setImageResource((episode.isFree() || episode.isSubscribed()) ? R.drawable.ic_play_with_shadow : R.drawable.padlock_small);
		// Drops the last three characters of the duration, so "1:05:30" becomes "1:05"; strings
		// shorter than 3 characters are shown unchanged.
		String duration = episode.getDuration().length() < 3 ? episode.getDuration() : episode.getDuration().substring(0, episode.getDuration().length() - 3);
		holder.tvDuration.setText(duration);
		// Posted so it runs after layout, when the image width is known; a 320 px wide image gets
		// a height of 320 / 1.7777778 = 180 px.
		holder.ivImage.post(new Runnable() {
			@Override
			public void run() {
				ViewGroup.LayoutParams params = holder.ivImage.getLayoutParams();
				params.height = (int) ((float) holder.ivImage.getWidth() / IMAGE_ASPECT);
				holder.ivImage.setLayoutParams(params);
			}
		});
		// Reports the row view, the item and the position captured at bind time.
		iholder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onItemClickListener != null) {
					onItemClickListener.onItemClick(iholder.itemView, episode, position);
				}
			}
		});
	}

	private class ViewHolder extends RecyclerView.ViewHolder {

		private ImageView ivImage;

		private TextView tvTitle;

		private TextView tvDuration;

		private ImageView ivPlay;

		ViewHolder(View itemView) {
			super(itemView);
			ivImage = itemView.findViewById(R.id.ivImage);
			tvTitle = itemView.findViewById(R.id.tvTitle);
			tvDuration = itemView.findViewById(R.id.tvDuration);
			ivPlay = itemView.findViewById(R.id.ivPlay);
		}
	}
}
