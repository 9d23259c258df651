package com.miretra.api;

import android.database.Cursor;
import android.widget.AdapterView;

/**
 *
 * This abstract class extends OnItemClickListener for miretra
 * specific needs.
 */
public abstract class OnListClickListener implements AdapterView.OnItemClickListener {

    /**
     * Cursor attached by the owner for use in click handling; may be null.
     */
    private Cursor _cursor;
    
    public void setCursor(Cursor newCursor) {
        this._cursor = newCursor;
    }

    public Cursor getCursor() {
        return this._cursor;
    }
}
