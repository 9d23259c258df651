/*
 * Wraps one SQLiteDatabase that FQDBHelper opens on demand. Every query, insert, update, delete
 * and transaction method first reopens the database if isOpen is false, so callers need not call
 * open themselves.
 */
package com.miretra.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.Locale;

public class FQDBAdapter {

	private FQDBHelper dbHelper;
	private SQLiteDatabase database;
	private Context context;

	public FQDBAdapter(Context ctx) {
	    this.context = ctx;
	}

	public FQDBAdapter open() throws SQLException {
	    if (dbHelper == null) {
	    	dbHelper = new FQDBHelper(context);
	    }
    	// An SQLiteException is dropped, so database keeps its earlier value, which is null on a
    	// first open; isOpen then returns false.
    	try { database = dbHelper.getWritableDatabase(); } catch (SQLiteException fqEx) {}
	    
	    if (database != null ) {
		    database.setLocale(Locale.CANADA_FRENCH);
		    database.setLockingEnabled(true);
	    }
	    return this;
	}

	public void close()	{ dbHelper.close(); }

	public SQLiteDatabase getDB() { return(database); }
	
	/**
	 * A null database counts as closed, which makes the calling method try open again.
	 */
	public boolean isOpen() { return (database == null ? false : database.isOpen()); }
	
	public Cursor getByRawQuery(String sql, String[] sqlargs)
	{
	    if (!isOpen()) { this.open(); }
		
		return database.rawQuery(sql, sqlargs);
	}

	public void execRawSQL(String sql)
	{
	    if (!isOpen()) { this.open(); }

		database.execSQL(sql);
	}
	
	public void beginTransaction() { if (!isOpen()) { this.open(); } database.beginTransaction(); }
	public void setTransactionSuccessful() { if (!isOpen()) { this.open(); } database.setTransactionSuccessful(); }
	public void endTransaction() { if (!isOpen()) { this.open(); } database.endTransaction(); }
	
	public long insertRow(String tableName, ContentValues columnValues) {
	    if (!isOpen()) { this.open(); }

		// SQLite returns the new row ID, or -1 when the insert fails.
		return database.insert(tableName, null, columnValues);
	}

	public boolean removeRow(String tableName, String selectionKeys) {
	    if (!isOpen()) { this.open(); }

	    // No where-arguments are passed, so selectionKeys must carry its values inline. The result
	    // is true only when at least one row was deleted.
	    return (database.delete(tableName, selectionKeys, null) > 0);
	}
	
	public boolean updateRow(String tableName, ContentValues columnValues, String selectionKeys, String[] selectionValues)
	{
		if (!isOpen()) { this.open(); }

		return (database.update(tableName, columnValues, selectionKeys, selectionValues) > 0);
	}
}
