/*
 * Runs a search from the launching intent and lists the matching firms with endless paging.
 * onCreate acts only on ACTION_SEARCH: it reads the query and region, calls
 * SearchService.search(query, 1, region), sets the action bar title, installs EndlessFirmAdapter
 * and records the query in recent suggestions. EndlessFirmAdapter wraps a plain FirmAdapter; each
 * time its pending row is shown it asks the ResultSet for the next batch and appends the cached
 * firms. Tapping a firm opens FirmDetailActivity with that firm's id and name.
 */
package cz.caldetix.android.search.ui.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.caldetix.android.search.R;
import cz.caldetix.android.search.data.Field;
import cz.caldetix.android.search.data.Firm;
import cz.caldetix.android.search.service.SearchService;
import cz.caldetix.android.search.service.SearchService.ResultSet;
import cz.caldetix.android.search.service.SearchSuggestionProvider;
import cz.caldetix.android.search.ui.activities.FirmDetailActivity;
import cz.caldetix.android.search.ui.components.EndlessAdapter;

public class ResultFragment extends ListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getActivity().getIntent();
        // Intents other than search skip all of this and set no adapter.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // Defaults to 0 when the intent carries no region extra.
            int searchRegion = intent.getIntExtra("SEARCH_REGION", 0);

            ResultSet rs = SearchService.getInstance().search(query, 1, searchRegion);

            ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
            actionBar.setTitle(query);
            
            setListAdapter(new EndlessFirmAdapter(getActivity(), rs));
            
            // Save suggestion
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                    SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE);
            suggestions.saveRecentQuery(query, null);
        }
        
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set here because the list's empty view exists only once the view has been created.
        setEmptyText(getString(R.string.not_found));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        
        switch (item.getItemId()) {
        case android.R.id.home:
            // Home/Up button closes the results
            getActivity().finish();
            ret = true;
        }
        
        return ret;
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            Firm f = (Firm) getListAdapter().getItem(position);
            
            Intent intent = new Intent(getActivity(), FirmDetailActivity.class);
            intent.putExtra(FirmDetailFragment.ARG_FIRM_ID, f.id);
            intent.putExtra(FirmDetailFragment.ARG_FIRM_NAME, f.name);
            startActivity(intent);
        }
        catch(IndexOutOfBoundsException e) {
            // The pending row has no firm behind it
        }
    }
    
    /**
     * Also used by SearchFormFragment for history rows. Each row shows the firm name and, on the
     * second line, its address if it has one, otherwise its description.
     */
    static class FirmAdapter extends ArrayAdapter<Firm> {
        public FirmAdapter(Context context) {
            super(context, android.R.layout.two_line_list_item);
        }

        public View getItemView(int position) {
            return LayoutInflater.from(getContext()).inflate(R.layout.list_result, null);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Only a null view is inflated. A recycled view is reused, and both text lines are
            // overwritten below.
            if (view == null) {
                view = getItemView(position);
            }

            Firm f = getItem(position);

            TextView t1 = (TextView) view.findViewById(R.id.text1);
            if (t1 != null) {
                t1.setText(f.name);
            }

            TextView t2 = (TextView) view.findViewById(R.id.text2);
            if (t2 != null) {
                Field addressField = f.findField(Field.ADDRESS);

                if (addressField != null) {
                    t2.setText(addressField.toString());
                }
                else {
                    t2.setText(f.description);
                }
            }
            
            return (view);
        }
    }
    
    class EndlessFirmAdapter extends EndlessAdapter {
        private final ResultSet resultSet;

        public EndlessFirmAdapter(Context context, ResultSet resultSet) {
            // The wrapped FirmAdapter starts empty; every row arrives through appendCachedData().
            super(context, new FirmAdapter(context), R.layout.list_pending);
            this.resultSet = resultSet;
        }

        @Override
        protected boolean cacheInBackground() throws Exception {
            // Requests the next batch. Returning true keeps the pending row, so another
            // batch is requested when it is shown again.
            return resultSet.cacheNext(ResultSet.DEFAULT_BATCH_SIZE);
        }

        @Override
        protected void appendCachedData() {
            // The cast is valid because the constructor always wraps a FirmAdapter.
            FirmAdapter adapter = (FirmAdapter) getWrappedAdapter();
            // Adds each firm that resultSet.getCached() returns. By default ArrayAdapter.add
            // notifies the list after each addition.
            for (Firm f : resultSet.getCached()) {
                adapter.add(f);
            }
        }
    }
}
