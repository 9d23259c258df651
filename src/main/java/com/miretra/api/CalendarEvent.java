package com.miretra.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * The device's calendars, read through the CalendarContract provider, and the one chosen to
 * hold the favourite events.
 */
public class CalendarEvent {
	private Context mContext;
	private long mSelectedCalendar = -1;		// -1: no calendar chosen yet

	public CalendarEvent(Context context) {
		mContext = context;
	}

	/**
	 * One calendar of the device.
	 */
	public static class CalendarListItem {
		private long calendarId;
		private String calendarName;

		public CalendarListItem(long calendarId, String calendarName) {
			this.calendarId = calendarId;
			this.calendarName = calendarName;
		}

		public long getCalendarId() {
			return calendarId;
		}

		public String getCalendarName() {
			return calendarName;
		}
	}

	/**
	 * Returns the device's calendars; the list is empty when there is no calendar provider.
	 */
	public ArrayList<CalendarListItem> getCalendars() {
		ArrayList<CalendarListItem> calendars = new ArrayList<CalendarListItem>();
		// Needs the calendar read permission. Sorting by _ID keeps the list in the same order
		// across calls.
		Cursor c = mContext.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
				new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME },
				null, null, CalendarContract.Calendars._ID);
		if (c != null) {
			while (c.moveToNext()) {
				calendars.add(new CalendarListItem(c.getLong(0), c.getString(1)));
			}
			// Closed only after all rows are copied, since the items keep values and not the
			// cursor.
			c.close();
		}
		return calendars;
	}

	/**
	 * Adds an event to the selected calendar and returns its id in the calendar.
	 */
	public long insertEvent(String title, String location, long start, long end) {
		ContentValues cv = new ContentValues();
		cv.put(CalendarContract.Events.CALENDAR_ID, mSelectedCalendar);
		cv.put(CalendarContract.Events.TITLE, title);
		cv.put(CalendarContract.Events.EVENT_LOCATION, location);
		cv.put(CalendarContract.Events.DTSTART, start);
		cv.put(CalendarContract.Events.DTEND, end);
		// The calendar provider requires EVENT_TIMEZONE on an insert, so the device's default zone
		// is sent.
		cv.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		return ContentUris.parseId(mContext.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, cv));
	}

	/**
	 * Deletes an event that insertEvent added.
	 */
	public void removeEvent(long eventId) {
		// An id with no event behind it deletes nothing.
		mContext.getContentResolver().delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null);
	}

	public void setSelectedCalendar(long calendarId) {
		mSelectedCalendar = calendarId;
	}

	public long getSelectedCalendar() {
		return mSelectedCalendar;
	}
}
