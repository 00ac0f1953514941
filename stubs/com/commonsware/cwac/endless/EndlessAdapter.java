package com.commonsware.cwac.endless;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.database.DataSetObserver;

/**
 * Stand-in for cwac EndlessAdapter (com.commonsware.cwac:endless), which no registry serves here.
 * Wraps a ListAdapter and adds one pending row at the end while more data may come. When that row
 * is shown, cacheInBackground() runs off the UI thread; appendCachedData() then runs on the UI
 * thread, and the pending row stays only if cacheInBackground() returned true.
 */
public abstract class EndlessAdapter extends BaseAdapter {

    private final ListAdapter wrapped;
    private boolean keepOnAppending = true;
    private boolean loading = false;

    public EndlessAdapter(ListAdapter wrapped) {
        this.wrapped = wrapped;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /** Gathers the next data off the UI thread; returns whether more may follow. */
    protected abstract boolean cacheInBackground() throws Exception;

    /** Adds what cacheInBackground() gathered to the wrapped adapter, on the UI thread. */
    protected abstract void appendCachedData();

    /** The row shown at the end while more data is loading. */
    protected View getPendingView(ViewGroup parent) {
        // Returns an empty View when neither override nor resource is given, unlike cwac
        // EndlessAdapter, which throws a RuntimeException asking for an overridden
        // getPendingView() or a pending layout resource.
        return new View(parent.getContext());
    }

    protected ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (keepOnAppending ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return position < wrapped.getCount() ? wrapped.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position < wrapped.getCount() ? wrapped.getItemId(position) : -1;
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < wrapped.getCount() ? wrapped.getItemViewType(position) : wrapped.getViewTypeCount();
    }

    @Override
    public boolean isEnabled(int position) {
        return position < wrapped.getCount() && wrapped.isEnabled(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < wrapped.getCount()) {
            return wrapped.getView(position, convertView, parent);
        }
        if (!loading) {
            loading = true;
            new AppendTask().execute();
        }
        return getPendingView(parent);
    }

    private class AppendTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return cacheInBackground();
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean more) {
            keepOnAppending = more;
            appendCachedData();
            loading = false;
            notifyDataSetChanged();
        }
    }
}
