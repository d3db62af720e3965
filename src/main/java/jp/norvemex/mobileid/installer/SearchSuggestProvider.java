/*
 * Serves recent search query suggestions under AUTHORITY. Mode 1 is
 * SearchRecentSuggestionsProvider's DATABASE_MODE_QUERIES.
 */
package jp.norvemex.mobileid.installer;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestProvider extends SearchRecentSuggestionsProvider
{
    public final static String AUTHORITY = "jp.norvemex.mobileid.installer.SuggestProvider";
    public final static int MODE = 1;
    public SearchSuggestProvider() 
    {
        setupSuggestions(AUTHORITY, MODE);
    }
}
