/*
 * Adapts a list to a RecyclerView: onCreateViewHolder inflates the subclass's layout for each view
 * type, onBindViewHolder hands the item at a position to convert, and VH caches child views looked
 * up by id. The list is kept by reference, so changes made to it elsewhere need a notify call to
 * show.
 */
package com.priralio.code.base.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priralio.code.base.adapter.callback.ItemPositionCallback;

import java.util.List;

/**
 * RecyclerView adapter over a list: subclasses give the row layout and bind one item.
 */
public abstract class QuickAdapter<T> extends RecyclerView.Adapter<QuickAdapter.VH> {

    private List<T> data;
    /**
     * Null until setItemClickedCallback is called. It is protected so that subclasses can fire it
     * from convert.
     */
    protected ItemPositionCallback callback;

    public QuickAdapter(List<T> data) {
        this.data = data;
    }

    public abstract int getLayoutId(int viewType);

    public abstract void convert(VH holder, T data, int position);

    public void setItemClickedCallback(ItemPositionCallback callback) {
        this.callback = callback;
    }

    public void updateItemData(int position, T item) {
        // The position must already exist in the list, or set throws. Only that row is rebound.
        data.set(position, item);
        notifyItemChanged(position);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row its layout params while leaving the
        // RecyclerView to attach it.
        return new VH(LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false));
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        convert(holder, data.get(position), position);
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty view rather than failing.
        return data == null ? 0 : data.size();
    }

    public static class VH extends RecyclerView.ViewHolder {

        private final SparseArray<View> views = new SparseArray<>();

        public VH(View itemView) {
            super(itemView);
        }

        public View getConvertView() {
            return itemView;
        }

        public TextView getTextView(int id) {
            View view = views.get(id);
            // findViewById runs once per id for each holder, and rebinding reuses the stored view.
            if (view == null) {
                view = itemView.findViewById(id);
                views.put(id, view);
            }
            // Throws ClassCastException if the id is not a TextView.
            return (TextView) view;
        }
    }
}
