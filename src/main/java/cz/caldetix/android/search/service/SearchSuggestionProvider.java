/*
 * Content provider that records recent search queries under a fixed authority, in query-only mode,
 * so the saved suggestions hold just the query text.
 */
package cz.caldetix.android.search.service;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    public final static String AUTHORITY = "cz.caldetix.android.search.service.SearchSuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
    
}
