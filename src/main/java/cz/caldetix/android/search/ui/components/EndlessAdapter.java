/*
 * Wraps a list adapter and adds one extra "pending" row while more data may still come. When that
 * row is first drawn, an AsyncTask calls cacheInBackground() off the UI thread. Back on the UI
 * thread it calls appendCachedData(), which adds the results to the wrapped adapter. The shared
 * keepOnAppending flag decides whether the extra row exists, and pendingView acts as a guard so
 * only one load runs per shown pending row. After each load the flag takes the background result
 * (or onException's answer), pendingView is cleared and notifyDataSetChanged() redraws the list,
 * which starts the next load if the row is still there.
 */
package cz.caldetix.android.search.ui.components;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class EndlessAdapter extends AdapterWrapper {
    private Context context;
    /**
     * Non-null while a load is running. getView checks it, so repeated draws of the pending
     * position reuse this view instead of starting another AppendTask.
     */
    private View pendingView = null;
    /**
     * Starts true, so the first draw shows the pending row and starts a load. After that it is
     * only updated in onPostExecute, on the UI thread.
     */
    private AtomicBoolean keepOnAppending = new AtomicBoolean(true);
    /**
     * Stays -1 with the one-argument constructor. Context is then null too, so a subclass must
     * override getPendingView().
     */
    private int pendingResource = -1;

    public EndlessAdapter(Context context, ListAdapter wrapped,
                          int pendingResource) {
        super(wrapped);

        this.context = context;
        this.pendingResource = pendingResource;
  }

    public EndlessAdapter(ListAdapter wrapped) {
        super(wrapped);
    }

    @Override
    public int getCount() {
        // Example: with 20 wrapped items this returns 21, and position 20 is the pending row.
        if (keepOnAppending.get()) {
            return super.getCount() + 1;    // one more for "pending"
        }

        return super.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        // The pending row is never recycled as a convertView for data rows.
        return (position == getWrappedAdapter().getCount() ? IGNORE_ITEM_VIEW_TYPE :
          super.getItemViewType(position));
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = null;       
        
        // The pending row is the position just past the last item that super.getCount() reports.
        // The flag check keeps that position from being treated as pending once appending has
        // stopped.
        if (position == super.getCount() && keepOnAppending.get()) {
            if (pendingView == null) {
                pendingView = getPendingView(parent);
                new AppendTask().execute();
            }
            result = pendingView;
        }
        else {
            result = super.getView(position, convertView, parent);
        }

        return (result);
    }

    /**
     * The default logs the error and returns false. onPostExecute stores that in keepOnAppending,
     * so the pending row disappears after a failure. Returning true keeps the row, which starts
     * another load when it is redrawn.
     */
    protected boolean onException(View pendingView, Exception e) {
        Log.e("EndlessAdapter", "Exception in cacheInBackground()", e);

        return false;
    }

    protected View getPendingView(ViewGroup parent) {
        if (context == null) {
            throw new RuntimeException("You must either override getPendingView() or supply a pending View resource via the constructor");
        }
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return (inflater.inflate(pendingResource, parent, false));
    }

    protected Context getContext() {
        return (context);
    }

    /**
     * Runs on the background thread. The returned value becomes keepOnAppending, meaning true
     * keeps the pending row for another batch. A thrown exception goes to onException() instead.
     */
    abstract protected boolean cacheInBackground() throws Exception;

    /**
     * Runs on the UI thread after a successful cacheInBackground(), before the flag is updated and
     * the list is redrawn.
     */
    abstract protected void appendCachedData();
    
    class AppendTask extends AsyncTask<Void, Void, AppendTask.Result> {
        @Override
        protected Result doInBackground(Void... params) {
            Result result = null;
  
            try {
                result = new Result(cacheInBackground());
            }
            catch (Exception e) {
                result = new Result(e);
            }

            return (result);
        }

        @Override
        protected void onPostExecute(Result result) {
            // An exception takes precedence. status is only read when nothing was caught, since
            // the exception constructor leaves it false.
            if (result.ex == null) {
                appendCachedData();
                keepOnAppending.set(result.status);
            }
            else {
                keepOnAppending.set(onException(pendingView, result.ex));
            }

            // Clearing this lets the next draw of the pending position inflate a fresh view and
            // start the next load.
            pendingView = null;
            notifyDataSetChanged();
        }
            
        class Result {
            public Exception ex = null;
            public boolean status = false;
        
            public Result(Exception ex) {
                this.ex = ex;
            }
        
            public Result(boolean status) {
                this.status = status;
            }
        }
    }
}
