/*
 * Hosts ResultFragment in the content view, with Up shown in the action bar.
 */
package cz.caldetix.android.search.ui.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import cz.caldetix.android.search.ui.fragments.ResultFragment;

/**
 * The searchable activity: shows ResultFragment for the ACTION_SEARCH intent.
 */
public class ResultActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ResultFragment closes the results on Up
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Only on first creation, because a recreated activity gets its fragment back from the
		// saved state and adding here would duplicate it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new ResultFragment())
					.commit();
		}
	}
}
