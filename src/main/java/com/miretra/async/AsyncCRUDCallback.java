/*
 * Callback for the result of an AsyncCRUD query, with a cursor and values.
 */
package com.miretra.async;

import android.content.ContentValues;
import android.database.Cursor;

public interface AsyncCRUDCallback
{
    public void doAsyncCRUDCallback(AsyncCRUD.QUERY_ID result, Cursor getByCursor, ContentValues crudResult);
}
