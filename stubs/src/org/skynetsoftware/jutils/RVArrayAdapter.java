// Working replacement of org.skynetsoftware.jutils' RVArrayAdapter, written from its callers: a
// RecyclerView adapter over a list; subclasses create and bind the views.
package org.skynetsoftware.jutils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

public abstract class RVArrayAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final Context context;
    private final List<T> data;
    protected OnItemClickListener onItemClickListener;

    public RVArrayAdapter(Context context, List<T> data) {
        this.context = context;
        this.data = data;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    public void add(T item) {
        data.add(item);
        notifyItemInserted(data.size() - 1);
    }

    /** Appends the items; refresh redraws the whole list, otherwise only the inserted range is announced. */
    public void addAll(List<T> items, boolean refresh) {
        int start = data.size();
        data.addAll(items);
        if (refresh) notifyDataSetChanged(); else notifyItemRangeInserted(start, items.size());
    }

    public T remove(int position) {
        T item = data.remove(position);
        notifyItemRemoved(position);
        return item;
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, Object item, int position);
    }
}
