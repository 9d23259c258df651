/*
 * Holds a default query and a search query string for filtering a list, but runQuery returns null
 * for any constraint; the Context argument is not stored.
 */
package com.miretra.api;

import android.content.Context;
import android.database.Cursor;
import android.widget.FilterQueryProvider;

public class SearchQueryProvider implements FilterQueryProvider {
    private String mDefault;

    private String mSearch;

    public SearchQueryProvider(Context context, String defaultQuery, String searchQuery) {
        mDefault = defaultQuery; 
        mSearch = searchQuery;
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        return null;
    }
}
