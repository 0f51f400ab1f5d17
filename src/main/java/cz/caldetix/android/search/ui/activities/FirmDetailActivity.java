/*
 * Hosts FirmDetailFragment in the content view and hands it the launching intent's extras as its
 * arguments.
 */
package cz.caldetix.android.search.ui.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import cz.caldetix.android.search.ui.fragments.FirmDetailFragment;

/**
 * Shows FirmDetailFragment for the firm given by the intent's extras.
 */
public class FirmDetailActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the fragment manager restores the fragment itself, so adding one here
		// again would stack a second.
		if (savedInstanceState == null) {
			FirmDetailFragment fragment = new FirmDetailFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fragment)
					.commit();
		}
	}
}
