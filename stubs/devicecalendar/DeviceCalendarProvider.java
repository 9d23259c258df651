/*
 * Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
 * does not have: the calendars and events tables that CalendarEvent reads and writes, kept in an
 * in-memory SQLite database with one calendar, "Phone". Runs and tests register it through
 * Robolectric.setupContentProvider(DeviceCalendarProvider.class, CalendarContract.AUTHORITY); the
 * app's manifest does not name it.
 */
package devicecalendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class DeviceCalendarProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table calendars (_id integer primary key, calendar_displayName text)");
		db.execSQL("create table events (_id integer primary key, calendar_id integer, title text,"
				+ " eventLocation text, dtstart integer, dtend integer, eventTimezone text)");
		db.execSQL("insert into calendars (calendar_displayName) values ('Phone')");
		return true;
	}

	/** "calendars" or "events", from content://com.android.calendar/<table>[/<id>]. */
	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	/** The selection, narrowed to the row whose id ends the uri, if one does. */
	private static String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2) {
			return selection;
		}
		String byId = "_id=" + ContentUris.parseId(uri);
		return selection == null ? byId : "(" + selection + ") and " + byId;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	/**
	 * Accepts any columns; the real provider rejects events missing calendar_id, dtstart,
	 * eventTimezone, or dtend/duration.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), where(uri, selection), selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, where(uri, selection), selectionArgs);
	}

	/**
	 * Null here; the real provider returns MIME types.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}
}
