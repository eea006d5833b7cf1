/*
 * Base for RecyclerView adapters whose items carry an activated flag. Subclasses bind rows through
 * _onBindViewHolder, and the final onBindViewHolder then marks each row selected from its item's
 * flag. activate() moves the single activated item, but only after setActivatedOnClick(true), and
 * then refreshes the whole list.
 */
package com.talmetia.peacetv.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import com.talmetia.peacetv.model.Item;

import java.util.List;

import org.skynetsoftware.jutils.RVArrayAdapter;

public abstract class SelectableItemsRVArrayAdapter<T extends Item> extends RVArrayAdapter<T> {

	/**
	 * Defaults to false, so activate does nothing until it is enabled.
	 */
	private boolean mActivatedOnClick;

	public SelectableItemsRVArrayAdapter(@NonNull Context context, @NonNull List<T> data) {
		super(context, data);
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		_onBindViewHolder(holder, position);
		// Applied after the subclass bind, so a subclass cannot override the selected state.
		holder.itemView.setSelected(getItem(position).isActivated());
	}

	protected abstract void _onBindViewHolder(RecyclerView.ViewHolder holder, int position);

	public void setActivatedOnClick(boolean activatedOnClick) {
		mActivatedOnClick = activatedOnClick;
	}

	public void activate(int position) {
		if (!mActivatedOnClick) return;
		// Leaves exactly the item at position activated; with 3 items, activate(1) gives false,
		// true, false, and an out-of-range position clears them all.
		for (int i = 0; i < getItemCount(); i++) {
			getItem(i).setActivated(i == position);
		}
		notifyDataSetChanged();
	}
}
