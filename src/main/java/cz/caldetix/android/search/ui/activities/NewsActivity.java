/*
 * Shows a news web page and hosts the action-bar search widget. Expanding the search item adds a
 * SearchFormFragment over the news fragment; collapsing it reads the region spinner in that form,
 * stores the region here and in SearchHolder, and removes the form. Submitting a query collapses
 * the item first, so when an ACTION_SEARCH intent passes through startActivity the region is
 * current and is attached as an extra.
 */
package cz.caldetix.android.search.ui.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;

import cz.caldetix.android.search.R;
import cz.caldetix.android.search.data.SearchHolder;
import cz.caldetix.android.search.ui.fragments.SearchFormFragment;

import java.util.Locale;

public class NewsActivity extends ActionBarActivity {
	
    /** Search query string */
    private String searchQuery = null;
    
    /** Selected search region */
    private Integer searchRegion = null;
	
    /**
     * Both are set in onCreateOptionsMenu and used by onSearchRequested and onOptionsItemSelected,
     * so they are null until the menu has been created.
     */
    private MenuItem searchItem;
    private SearchView searchView;
    
    /** The search from view */
    private SearchFormFragment searchFormFragment;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		// On recreation the fragment manager restores the existing NewsFragment, so it is added
		// only on a fresh start to avoid a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new NewsFragment())
					.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
        
        searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				// collapse the menu action manually
				MenuItemCompat.collapseActionView(searchItem);
				// Collapsing first runs the collapse listener, which records the region; returning
				// false then leaves the submit to the SearchView's default handling, which
				// launches the search through the searchable info set below.
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
        		
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The searchable configuration is looked up for this activity's own component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// the search widget has been expanded - show search view
				showSearchFormFragment();
				
				// Returning true lets the widget expand.
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem menuItem) {
				// get selected search region from the form
				Spinner regionSpinner = (Spinner) findViewById(R.id.search_region_spinner);
				// The spinner lives in the search form, so this lookup needs the form still
				// attached when the item collapses; the selected item id is narrowed to int.
				searchRegion = (int) regionSpinner.getSelectedItemId();
				SearchHolder.getInstance().setSearchRegion(searchRegion);
				
				// hide search view
				hideSearchFormFragment();
				
				return true;
			}
		});
        
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onSearchRequested() {
		// expand action menu widget on demand
		MenuItemCompat.expandActionView(searchItem);
		// Returning true reports the search request as handled by the expanded widget.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.search:
				// get focus on the text edit field
				searchView.setIconified(false);
				result = true;
				break;
	
			default:
				// pass to activity
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
	}
	
    /** Show search form fragment */
	private void showSearchFormFragment() {
	   
    	// create the search form on demand
    	if (searchFormFragment == null) {
    		searchFormFragment = new SearchFormFragment();
    	}
    	
    	// isAdded keeps a repeated expand from adding the same fragment twice; the add is put on
    	// the back stack under the name search_form.
    	if (!searchFormFragment.isAdded()) {
    		// add the form fragment
    		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    		ft.add(R.id.container, searchFormFragment).addToBackStack("search_form").commit();
    	}
    	
    	
	}

	/** Remove search form fragment */
	private void hideSearchFormFragment() {
		if (searchFormFragment != null) {
    		// remove the form fragment
    		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    		// Does nothing if the form was never created.
    		ft.remove(searchFormFragment).commit();
    	}
	}
	
    /**
     * An overriden method which adds selected search parameters into the 
     * intent data before it is passed to a receiving activity.
     */
    @Override
    public void startActivity(Intent intent) {
    	
    	// check the intent of the ACTION_SEARCH and fill in additional search data	
    	if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
    		
    		// set search region id
    		intent.putExtra("SEARCH_REGION", searchRegion);
    	}
    	
    	// Every intent is still started; only ACTION_SEARCH ones carry SEARCH_REGION. searchRegion
    	// is null until the form has been collapsed once, and as an Integer it is stored without
    	// unboxing, so a null does not throw.
    	super.startActivity(intent);

    }
    
	/**
	 * Fragment showing the news page in a web view.
	 */
	public static class NewsFragment extends Fragment {

		/**
		 * Builds the view, points the WebView at the news page in the device language and swaps in
		 * a bundled error page when the host cannot be reached.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			// get language for news site
			final String language_code = Locale.getDefault().getISO3Language();

	        
			// The language is passed as the three-letter ISO 639-2 code, e.g. deu on a German
			// device.
			final String url = "http://portal.example/android2/news.php?lang=" + language_code;
			View rootView = inflater.inflate(R.layout.fragment_news, container,
					false);
			
			WebView myWebView = (WebView) rootView.findViewById(R.id.newsView);
			myWebView.setWebViewClient(new WebViewClient() {
				
				@Override
				public void onReceivedError(WebView view, int errCode, String description, final String failingUrl) {
					
					// Only host lookup failures and timeouts are handled; other errors are left to
					// the WebView.
					if (errCode == WebViewClient.ERROR_HOST_LOOKUP || errCode == WebViewClient.ERROR_TIMEOUT) {
                        view.stopLoading();

                        // load error page based on phone language
                        String error_asset = "file:///android_asset/error_page_eng.html";
                        // Czech (ces) and German (deu) get their own error pages; any other
                        // language falls back to English.
                        if (language_code.equals("ces")) {
                                error_asset = "file:///android_asset/error_page_ces.html";
                        } else if (language_code.equals("deu")) { 
                                error_asset = "file:///android_asset/error_page_de.html";
                        }

                        view.loadUrl(error_asset);
                    }					
				}				
			});
			
			WebSettings webSettings = myWebView.getSettings();
			// Settings are applied before loadUrl, so the first load already runs with JavaScript
			// enabled.
			webSettings.setJavaScriptEnabled(true);
			
			myWebView.loadUrl(url);
				
			return rootView;
		}
		
	}

}
