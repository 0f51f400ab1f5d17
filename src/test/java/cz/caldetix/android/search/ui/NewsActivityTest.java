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
import android.widget.Spinner;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cz.caldetix.android.search.R;
import cz.caldetix.android.search.TestSupport;
import cz.caldetix.android.search.data.Firm;
import cz.caldetix.android.search.ui.activities.NewsActivity;
import cz.caldetix.android.search.ui.activities.ResultActivity;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	/** Starts NewsActivity as the launcher does and returns its news WebView */
	private WebView startNews(Locale newsLocale) {
		Locale.setDefault(newsLocale);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		NewsActivity activity = Robolectric.buildActivity(NewsActivity.class, launcher).setup().get();
		return (WebView) activity.findViewById(R.id.newsView);
	}

	private String errorPage(WebView webView) {
		shadowOf(webView).getWebViewClient().onReceivedError(webView,
				WebViewClient.ERROR_HOST_LOOKUP, "no host", shadowOf(webView).getLastLoadedUrl());
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void launcherShowsNewsAndLocalErrorPage() throws Exception {
		WebView webView = startNews(new Locale("cs", "CZ"));
		assertEquals("http://portal.example/android2/news.php?lang=ces", shadowOf(webView).getLastLoadedUrl());
		assertEquals("file:///android_asset/error_page_ces.html", errorPage(webView));
		assertTrue(webView.getContext().getAssets().open("error_page_ces.html").read() != -1);

		assertEquals("file:///android_asset/error_page_eng.html", errorPage(startNews(new Locale("fr", "FR"))));
	}

	@Test
	public void searchSubmitCarriesChosenRegionToResults() throws Exception {
		TestSupport.startCatalog();
		NewsActivity activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
		MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.search);
		search.expandActionView();
		shadowOf(getMainLooper()).idle();
		((Spinner) activity.findViewById(R.id.search_region_spinner)).setSelection(14);
		search.collapseActionView();

		// what the SearchView sends on submit
		activity.startActivity(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "stav")
				.setComponent(new ComponentName(activity, ResultActivity.class)));
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(14, sent.getIntExtra("SEARCH_REGION", 0));

		ListFragment results = ResultActivityTest.startResults(sent);
		assertEquals(2, results.getListAdapter().getCount());
		assertEquals(109, ((Firm) results.getListAdapter().getItem(0)).id);
	}
}
