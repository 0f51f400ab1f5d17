/*
 * Tests ResultActivity against the catalogue server: paging through EndlessAdapter, opening a
 * firm's detail, the not-found view and the recorded search suggestion. startResults builds the
 * activity from a search intent, renders the pending row to start the first batch, and waits until
 * rows arrive or the list turns out empty. The other tests here reuse it, and so does
 * NewsActivityTest.
 */
package cz.caldetix.android.search.ui;

import static cz.caldetix.android.search.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cz.caldetix.android.search.R;
import cz.caldetix.android.search.TestSupport;
import cz.caldetix.android.search.service.SearchSuggestionProvider;
import cz.caldetix.android.search.ui.activities.FirmDetailActivity;
import cz.caldetix.android.search.ui.activities.ResultActivity;
import cz.caldetix.android.search.ui.components.EndlessAdapter;
import cz.caldetix.android.search.ui.fragments.FirmDetailFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

	@Before
	public void startCatalog() throws Exception {
		TestSupport.startCatalog();
	}

	/** Starts the results for the search intent and shows rows until the first batch is in */
	static ListFragment startResults(Intent search) throws Exception {
		ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, search).setup().get();
		ListFragment fragment = (ListFragment) activity.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		EndlessAdapter adapter = (EndlessAdapter) fragment.getListAdapter();
		// the list shows its first row, the pending one, which loads the first batch
		if (adapter.getCount() > adapter.getWrappedAdapter().getCount()) {
			// A count above the wrapped count means a pending row is shown, and rendering it at
			// position 0 triggers the first load.
			adapter.getView(0, null, fragment.getListView());
		}
		// The wait ends on loaded rows or, for a search with no matches, on a count of 0.
		waitFor(() -> adapter.getWrappedAdapter().getCount() > 0 || adapter.getCount() == 0);
		return fragment;
	}

	static Intent search(String query) {
		return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void resultsArePagedAndOpenTheDetail() throws Exception {
		ListFragment fragment = startResults(search("stav"));
		ResultActivity activity = (ResultActivity) fragment.getActivity();
		ListView list = fragment.getListView();
		EndlessAdapter adapter = (EndlessAdapter) fragment.getListAdapter();
		assertEquals("stav", activity.getSupportActionBar().getTitle());
		// The wrapped adapter holds the first batch of 10, and the pending row is appended after
		// it.
		assertEquals(11, adapter.getCount()); // 10 firms and the pending row
		View first = adapter.getView(0, null, list);
		assertEquals("Stavby Novák s.r.o.", text(first, R.id.text1));
		assertEquals("Na Příkopě 1, Praha 1", text(first, R.id.text2));

		// Tapping the pending row opens nothing.
		list.performItemClick(null, 10, 10);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Rendering the pending row loads the next batch. Since that batch was the last, the total
		// stays 11 and the pending row is gone.
		adapter.getView(10, null, list);
		waitFor(() -> adapter.getWrappedAdapter().getCount() == 11);
		assertEquals(11, adapter.getCount());
		assertEquals("Stavitelství Růžička", text(adapter.getView(10, null, list), R.id.text1));

		// The same position now holds a firm, and tapping it opens the detail with that firm's id
		// and name.
		list.performItemClick(null, 10, 10);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(FirmDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(111, detail.getLongExtra(FirmDetailFragment.ARG_FIRM_ID, 0));
		assertEquals("Stavitelství Růžička", detail.getStringExtra(FirmDetailFragment.ARG_FIRM_NAME));

		// Up from the action bar ends the results screen.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noMatchShowsNotFound() throws Exception {
		ListFragment fragment = startResults(search("zzz"));
		// With no matches the list shows its empty view, which holds the not-found text.
		View empty = fragment.getListView().getEmptyView();
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(fragment.getString(R.string.not_found), ((TextView) empty).getText().toString());
	}

	@Test
	public void searchedQueryIsSuggested() throws Exception {
		ListFragment fragment = startResults(search("novak"));
		// The typed prefix nov goes in the selection arguments.
		Uri uri = Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/search_suggest_query");
		// The query is polled, since it may be recorded after the results appear. The cursor is
		// closed on every poll, and an empty cursor means keep waiting.
		waitFor(() -> {
			try (Cursor c = fragment.getActivity().getContentResolver().query(uri, null, " ?", new String[] { "nov" }, null)) {
				return c.moveToFirst() && "novak".equals(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
			}
		});
	}
}
