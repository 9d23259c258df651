/*
 * Callback for an AsyncUpdate action's return code and its result values.
 */
package com.miretra.async;

import android.content.ContentValues;

public interface AsyncUpdateCallback
{
    public void doAsyncUpdateCallback(AsyncUpdate.ASYNC_ACTION action, AsyncUpdate.ASYNC_RETURN_CODE result, ContentValues updateResult);
}
