package com.miretra.api;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.util.ArrayList;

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
		Cursor c = mContext.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
				new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME },
				null, null, CalendarContract.Calendars._ID);
		if (c != null) {
			while (c.moveToNext()) {
				calendars.add(new CalendarListItem(c.getLong(0), c.getString(1)));
			}
			c.close();
		}
		return calendars;
	}

	public void setSelectedCalendar(long calendarId) {
		mSelectedCalendar = calendarId;
	}

	public long getSelectedCalendar() {
		return mSelectedCalendar;
	}
}
