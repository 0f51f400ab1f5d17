/*
 * Forwards count, items, ids, views and view types to the wrapped ListAdapter, so a subclass can
 * override only the calls it changes.
 */
package cz.caldetix.android.search.ui.components;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Hands the adapter calls on to a wrapped list adapter.
 */
public class AdapterWrapper extends BaseAdapter {
    /**
     * Data set observers registered on this wrapper stay with it and are not passed to the wrapped
     * adapter.
     */
    private final ListAdapter wrapped;

    public AdapterWrapper(ListAdapter wrapped) {
        this.wrapped = wrapped;
    }

    public ListAdapter getWrappedAdapter() {
        return (wrapped);
    }

    @Override
    public int getCount() {
        return (wrapped.getCount());
    }

    @Override
    public Object getItem(int position) {
        return (wrapped.getItem(position));
    }

    @Override
    public long getItemId(int position) {
        return (wrapped.getItemId(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return (wrapped.getView(position, convertView, parent));
    }

    /**
     * The view type count and per-row types are forwarded so the list recycles rows among the
     * wrapped adapter's own types.
     */
    @Override
    public int getViewTypeCount() {
        return (wrapped.getViewTypeCount());
    }

    @Override
    public int getItemViewType(int position) {
        return (wrapped.getItemViewType(position));
    }
}
