/*
 * Tests NewsActivity as launched. It covers the news page URL and the local error page chosen by
 * the default locale, the search form's region spinner and history list, and how the chosen region
 * rides along into a search. Locale changes are process-wide, so the starting locale is captured
 * per test instance and restored after each test.
 */
package cz.caldetix.android.search.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Spinner;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cz.caldetix.android.search.R;
import cz.caldetix.android.search.TestSupport;
import cz.caldetix.android.search.data.Field;
import cz.caldetix.android.search.data.Firm;
import cz.caldetix.android.search.data.History;
import cz.caldetix.android.search.ui.activities.FirmDetailActivity;
import cz.caldetix.android.search.ui.activities.NewsActivity;
import cz.caldetix.android.search.ui.activities.ResultActivity;
import cz.caldetix.android.search.ui.fragments.FirmDetailFragment;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	/** Starts NewsActivity as the launcher does and returns its news WebView */
	private WebView startNews(Locale newsLocale) {
		// Set before the activity is built, since the page language is picked from the default
		// locale during setup.
		Locale.setDefault(newsLocale);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		NewsActivity activity = Robolectric.buildActivity(NewsActivity.class, launcher).setup().get();
		return (WebView) activity.findViewById(R.id.newsView);
	}

	private String errorPage(WebView webView) {
		// Simulates a failed host lookup by calling the activity's WebViewClient, then reports the
		// page it loaded instead.
		shadowOf(webView).getWebViewClient().onReceivedError(webView,
				WebViewClient.ERROR_HOST_LOOKUP, "no host", shadowOf(webView).getLastLoadedUrl());
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void launcherShowsNewsAndLocalErrorPage() throws Exception {
		WebView webView = startNews(new Locale("cs", "CZ"));
		// Czech gives the three-letter code ces in the lang parameter.
		assertEquals("http://portal.example/android2/news.php?lang=ces", shadowOf(webView).getLastLoadedUrl());
		assertEquals("file:///android_asset/error_page_ces.html", errorPage(webView));
		// The asset must exist and hold at least one byte.
		assertTrue(webView.getContext().getAssets().open("error_page_ces.html").read() != -1);

		// A language without its own page falls back to the eng one.
		assertEquals("file:///android_asset/error_page_eng.html", errorPage(startNews(new Locale("fr", "FR"))));
	}

	@Test
	public void searchSubmitCarriesChosenRegionToResults() throws Exception {
		TestSupport.startCatalog();
		NewsActivity activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
		MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.search);
		search.expandActionView();
		// Expanding the search item builds the form, and idling lets its posted setup run before
		// the spinner is looked up.
		shadowOf(getMainLooper()).idle();
		((Spinner) activity.findViewById(R.id.search_region_spinner)).setSelection(14);
		// The choice outlives collapsing the form, as the submit below shows.
		search.collapseActionView();

		// what the SearchView sends on submit
		activity.startActivity(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "stav")
				.setComponent(new ComponentName(activity, ResultActivity.class)));
		// The intent built above has no region, so SEARCH_REGION is added by the activity on its
		// way out.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(14, sent.getIntExtra("SEARCH_REGION", 0));

		ListFragment results = ResultActivityTest.startResults(sent);
		// These are the same two matches as the region-14 search in SearchServiceTest.
		assertEquals(2, results.getListAdapter().getCount());
		assertEquals(109, ((Firm) results.getListAdapter().getItem(0)).id);
	}

	@Test
	public void searchFormListsRegionsAndHistory() throws Exception {
		History history = new History(RuntimeEnvironment.getApplication());
		history.add(firm(101, "Stavby Novák s.r.o.", "Na Příkopě 1, Praha 1"));
		history.add(firm(112, "Pekárna Svoboda", "Pekařská 4, Olomouc"));
		NewsActivity activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
		MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.search);
		search.expandActionView();
		shadowOf(getMainLooper()).idle();

		Spinner spinner = (Spinner) activity.findViewById(R.id.search_region_spinner);
		// Fifteen entries: the all-regions entry at position 0, then regions whose ids match their
		// positions, as entry 14 shows.
		assertEquals(15, spinner.getAdapter().getCount());
		assertEquals(activity.getString(R.string.region_all), spinner.getAdapter().getItem(0).toString());
		assertEquals(activity.getString(R.string.region_14), spinner.getAdapter().getItem(14).toString());

		// With history stored, the history list is visible.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.search_history).getVisibility());
		ListView historyList = (ListView) activity.findViewById(android.R.id.list);
		// Newest first: row 0 is the firm added last, with its address as the second line.
		View newest = historyList.getAdapter().getView(0, null, historyList);
		assertEquals("Pekárna Svoboda", ((TextView) newest.findViewById(R.id.text1)).getText().toString());
		assertEquals("Pekařská 4, Olomouc", ((TextView) newest.findViewById(R.id.text2)).getText().toString());
		// Row 1 is the older firm, and tapping it opens its detail with the id and name extras.
		historyList.performItemClick(null, 1, 1);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(FirmDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(101, detail.getLongExtra(FirmDetailFragment.ARG_FIRM_ID, 0));
		assertEquals("Stavby Novák s.r.o.", detail.getStringExtra(FirmDetailFragment.ARG_FIRM_NAME));

		// Region 5, chosen here, is remembered past this activity, as the next one shows.
		spinner.setSelection(5);
		search.collapseActionView();

		// the next form, in a new news screen too, starts on that region
		NewsActivity next = Robolectric.buildActivity(NewsActivity.class).setup().get();
		shadowOf(next).getOptionsMenu().findItem(R.id.search).expandActionView();
		shadowOf(getMainLooper()).idle();
		assertEquals(5, ((Spinner) next.findViewById(R.id.search_region_spinner)).getSelectedItemPosition());
	}

	private static Firm firm(long id, String name, String address) {
		// The address field's text is what History keeps as the description shown in the list.
		Firm firm = new Firm(id, name);
		firm.addField(new Field.TextField(Field.ADDRESS, address));
		return firm;
	}
}
