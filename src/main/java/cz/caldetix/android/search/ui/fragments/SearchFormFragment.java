/*
 * Builds the search form screen. A region spinner is filled from the region_list array and
 * preselected from the region stored in SearchHolder. When History has saved firms, the history
 * section is made visible and lists them through ResultFragment.FirmAdapter. Tapping a history
 * entry opens FirmDetailActivity with that firm's id and name, the same extras ResultFragment
 * sends.
 */
package cz.caldetix.android.search.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import cz.caldetix.android.search.R;
import cz.caldetix.android.search.data.Firm;
import cz.caldetix.android.search.data.History;
import cz.caldetix.android.search.data.SearchHolder;
import cz.caldetix.android.search.ui.activities.FirmDetailActivity;

import java.util.List;

public class SearchFormFragment extends ListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_search_form, container, false);

        // Region spinner
        Spinner spinner = (Spinner) rootView.findViewById(R.id.search_region_spinner);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.region_list, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        
        // Last saved
        SearchHolder holder = SearchHolder.getInstance();
        // getSearchRegion() returns a boxed value. Null means nothing is stored, so the spinner
        // keeps its first item selected.
        if (holder.getSearchRegion() != null) {
            // The stored value is used directly as a spinner position, so it must be a valid index
            // into region_list.
            int position = holder.getSearchRegion();
            spinner.setSelection(position);
        }

        // History
        History history = new History(getActivity());
        List<Firm> firmsHistory = history.loadArray();
        // With no history, the section keeps the visibility set in the layout and no list adapter
        // is set.
        if (!firmsHistory.isEmpty()) {
            View historyView = rootView.findViewById(R.id.search_history);
            if (historyView != null) {
                historyView.setVisibility(View.VISIBLE);
            }
            
            ResultFragment.FirmAdapter listAdapter = new ResultFragment.FirmAdapter(getActivity());
            for (Firm f : firmsHistory) {
                listAdapter.add(f);
            }
            
            setListAdapter(listAdapter);
        }

        return (rootView);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Every row in this list comes from the history adapter, so each item is a Firm.
        Firm f = (Firm) getListAdapter().getItem(position);
        
        Intent intent = new Intent(getActivity(), FirmDetailActivity.class);
        intent.putExtra(FirmDetailFragment.ARG_FIRM_ID, f.id);
        intent.putExtra(FirmDetailFragment.ARG_FIRM_NAME, f.name);
        startActivity(intent);
    }
}
