/*
 * Adapter for an animated expandable list of VOD filters, where each top-level filter is a group
 * and its sub-filters are the children. Groups and children share one row layout with a title, an
 * icon and a check mark. Children show a check when they are selected. Only the group whose id is
 * "default" can show a check, and it does so when no child that is selected differs from its
 * default selection. addAll changes the backing list and refreshes the list.
 */
package com.talmetia.peacetv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmetia.peacetv.R;
import com.talmetia.peacetv.model.VODFilter;
import com.talmetia.peacetv.widget.AnimatedExpandableListView;

import java.util.List;

public class VODFilterAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

	private Context context;

	/**
	 * The caller's list is used directly, not copied, and addAll changes it in place.
	 */
	private List<VODFilter> filters;

    private LayoutInflater inflater;

	public VODFilterAdapter(Context context, List<VODFilter> filters) {
		this.filters = filters;
		this.context = context;

        inflater = LayoutInflater.from(context);
	}

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		VODFilter filter = (VODFilter) getChild(groupPosition, childPosition);

		ViewHolder holder;

        // A new view is inflated only when there is none to reuse; the holder is stored in the tag
        // for later reuse.
        if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_filter_item, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
        } else {
			holder = (ViewHolder) convertView.getTag();
        }

		// The accent colour is set on every bind, which marks a row as a child row even when the
		// view is reused.
		holder.tvTitle.setTextColor(context.getResources().getColor(R.color.colorAccent));
		holder.tvTitle.setText(filter.getTitle());

		if (filter.getIcon() > 0) {
			holder.ivIcon.setImageResource(filter.getIcon());

		} else {
			// The drawable is cleared because a reused view may still show the previous row's
			// icon.
			holder.ivIcon.setImageDrawable(null);
		}
		holder.ivCheck.setVisibility(filter.isSelected() ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }

	@Override
	public int getRealChildrenCount(int groupPosition) {
		// The real child count is the size of the group's sub-filter list.
		return filters.get(groupPosition).getSubFilters().size();
	}

	@Override
    public int getGroupCount() {
		return filters.size();
    }

	@Override
    public Object getGroup(int groupPosition) {
		return filters.get(groupPosition);
    }

	@Override
    public Object getChild(int groupPosition, int childPosition) {
		return filters.get(groupPosition).getSubFilters().get(childPosition);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		VODFilter filter = (VODFilter) getGroup(groupPosition);

		ViewHolder holder;

        if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_filter_item, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
        } else {
			holder = (ViewHolder) convertView.getTag();
        }

		holder.tvTitle.setText(filter.getTitle());

		if (filter.getIcon() > 0) {
			holder.ivIcon.setImageResource(filter.getIcon());
        } else {
			holder.ivIcon.setImageDrawable(null);
        }

		// The "default" group's check is visible only when no non-default selection exists; every
		// other group never shows a check.
		if ("default".equals(filter.getId())) {
			holder.ivCheck.setVisibility(isAnySelected() ? View.INVISIBLE : View.VISIBLE);
		} else {
			holder.ivCheck.setVisibility(View.INVISIBLE);
		}

        return convertView;
    }

	private boolean isAnySelected() {
		// Scans every child of every group and stops at the first one that is selected but not
		// selected by default.
		for (int i = 0; i < getGroupCount(); i++) {
			for (int j = 0; j < getChildrenCount(i); j++) {
				VODFilter filter = (VODFilter) getChild(i, j);
				if (filter.isSelected() && !filter.getDefaultSelected()) return true;
			}
		}
		return false;
	}

	public void addAll(List<VODFilter> filters, boolean refresh) {
		if (refresh) {
			// With refresh the old filters are dropped first; without it the new ones are
			// appended.
			this.filters.clear();
		}
		this.filters.addAll(filters);
		notifyDataSetChanged();
	}

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Puts the group in the high 32 bits and the child in the low bits; group 2, child 5 gives
        // 8589934592 + 5 = 8589934597.
        return (long) groupPosition << 32 | childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

	private class ViewHolder {

		private TextView tvTitle;

		private ImageView ivIcon;

		private ImageView ivCheck;

		ViewHolder(View view) {
			tvTitle = view.findViewById(R.id.tvTitle);
			ivIcon = view.findViewById(R.id.ivIcon);
			ivCheck = view.findViewById(R.id.ivCheck);
		}
	}
}
