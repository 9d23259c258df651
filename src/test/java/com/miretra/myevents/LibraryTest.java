/*
 * Exercises CalendarView, CalendarCursorAdapter and BitlyShortener directly, as a caller of the
 * library would, without the app's screens. The CalendarView tests walk its child views: row 0 is
 * the header, with the title at 1 and the next-month button at 2, and the week rows start at row
 * 2. The adapter tests build a MatrixCursor and a ContentValues map that names which column fills
 * which cell, then read the rows back by position.
 */
package com.miretra.myevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.miretra.api.BitlyShortener;
import com.miretra.api.CalendarCursorAdapter;
import com.miretra.api.CalendarView;
import com.miretra.api.Constants;

/** The library pieces that the app's screens don't use, as their callers would use them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends FromStart {

	@Test
	public void calendarViewHandsTheClickedDayOfTheShownMonthToItsCallback() {
		// Months are zero-based, so 11 is December and one click on next reaches January of the
		// following year.
		CalendarView view = new CalendarView(RuntimeEnvironment.getApplication(), 2026, 11);
		AtomicReference<GregorianCalendar> clicked = new AtomicReference<GregorianCalendar>();
		view.setCalendarCallback(clicked::set);
		ViewGroup header = (ViewGroup) view.getChildAt(0);
		header.getChildAt(2).performClick(); // ">" to January of the next year
		assertEquals("January 2027", ((TextView) header.getChildAt(1)).getText().toString());
		// Clicks every cell labelled 25 in the week rows; the callback's last value must then be
		// 25 January.
		for (int row = 2; row < view.getChildCount(); row++) {
			ViewGroup week = (ViewGroup) view.getChildAt(row);
			for (int day = 0; day < week.getChildCount(); day++) {
				if ("25".equals(((TextView) week.getChildAt(day)).getText().toString()))
					week.getChildAt(day).performClick();
			}
		}
		// GregorianCalendar equality compares the time and the calendar settings, so the callback
		// must hand back that day at midnight with default settings.
		assertEquals(new GregorianCalendar(2027, 0, 25), clicked.get());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void calendarViewStartsAtTheGivenMonthWithItsTextSizedOnceForTheScreen() {
		CalendarView view = new CalendarView(RuntimeEnvironment.getApplication(), 2027, 0);
		TextView title = (TextView) ((ViewGroup) view.getChildAt(0)).getChildAt(1);
		assertEquals("January 2027", title.getText().toString());
		// At xhdpi the density is 2, so 14.6666sp is about 29.3 pixels; 0.5 allows for rounding.
		assertEquals(14.6666 * 2, title.getTextSize(), 0.5); // 14.6666sp at density 2
		// The constructor without a month shows January 1970.
		view = new CalendarView(RuntimeEnvironment.getApplication());
		assertEquals("January 1970", ((TextView) ((ViewGroup) view.getChildAt(0)).getChildAt(1)).getText().toString());
	}

	@Test
	public void calendarCursorAdapterPutsTheDayHeaderBeforeEachDaysEvents() throws Exception {
		MatrixCursor events = new MatrixCursor(new String[] {"_id", "TITLE", "START", "END", "FULL_DAY", "FID", "CAL_ID"});
		// Two events on the 2nd and an all-day event on the 4th give three rows plus two day
		// headers, the count of 5 below.
		events.addRow(new Object[] {1, "Opening", "2027-07-02 18:00:00", "2027-07-02 19:00:00", 0, 0, 0});
		events.addRow(new Object[] {2, "Concert", "2027-07-02 20:00:00", null, 0, 7, 3});
		events.addRow(new Object[] {3, "Market", "2027-07-04 09:00:00", null, 1, 0, 0});
		ContentValues params = new ContentValues();
		params.put("dateIndexerCol", "START");
		params.put("cell1Col", "FID");
		params.put("cell1CalId", "CAL_ID");
		params.put("cell2Col", "TITLE");
		// START_END is not a cursor column, yet cell5 then shows text beginning with Starts:.
		params.put("cell5Col", "START_END");
		CalendarCursorAdapter adapter = new CalendarCursorAdapter(RuntimeEnvironment.getApplication(), events, R.layout.event_list_row,
				Constants.QUERY_DATETIME_FORMAT.parse("2027-07-01 00:00:00").getTime(), Constants.QUERY_DATETIME_FORMAT.parse("2027-07-05 00:00:00").getTime(), params);
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		// The sections are days counted from the 1st: days[1] is the 2nd and days[3] the 4th.
		Object[] days = adapter.getSections();

		assertEquals(5, adapter.getCount());
		assertEquals(days[1], cell(adapter.getView(0, null, list), R.id.header_text));
		assertEquals("Opening", cell(adapter.getView(1, null, list), R.id.cell2));
		View concert = adapter.getView(2, null, list);
		// The tag joins FID and CAL_ID, here 7 and 3.
		assertEquals("7:3", concert.findViewById(R.id.cell1).getTag());
		assertTrue(cell(concert, R.id.cell5).startsWith("Starts: "));
		assertEquals(days[3], cell(adapter.getView(3, null, list), R.id.header_text));
		// Header rows are disabled, so the list does not treat them as items.
		assertFalse(adapter.isEnabled(3));
		// FULL_DAY 1 shows All day in place of a time.
		assertEquals("All day", cell(adapter.getView(4, null, list), R.id.cell5));
		// Section 2, the 3rd, has no events and maps to position 3, the header of the next day.
		assertEquals(3, adapter.getPositionForSection(2));
	}

	@Test
	public void calendarCursorAdapterRebindsARecycledRowAndLetsGoOfItsCursor() throws Exception {
		MatrixCursor events = new MatrixCursor(new String[] {"_id", "TITLE", "START", "END", "FULL_DAY", "TICKETS"});
		// The event with no START comes first in the cursor and is read at position 1, with
		// Opening at position 3.
		events.addRow(new Object[] {4, "Open Stage", null, null, 0, ""});
		events.addRow(new Object[] {1, "Opening", "2027-07-02 18:00:00", "2027-07-02 19:00:00", 0, "Tickets $12"});
		ContentValues params = new ContentValues();
		params.put("dateIndexerCol", "START");
		params.put("cell2Col", "TITLE");
		params.put("cell5Col", "START_ONLY");
		params.put("cell6Col", "TICKETS");
		CalendarCursorAdapter adapter = new CalendarCursorAdapter(RuntimeEnvironment.getApplication(), events, R.layout.event_list_row,
				Constants.QUERY_DATETIME_FORMAT.parse("2027-07-01 00:00:00").getTime(), Constants.QUERY_DATETIME_FORMAT.parse("2027-07-05 00:00:00").getTime(), params);
		ListView list = new ListView(RuntimeEnvironment.getApplication());

		// A fresh row for Opening, whose ticket text makes cell6 visible.
		View row = adapter.getView(3, null, list);
		assertEquals("Tickets $12", cell(row, R.id.cell6));
		assertEquals(View.VISIBLE, row.findViewById(R.id.cell6).getVisibility());
		// the list hands the row back for the event with no start and no ticket text
		adapter.getView(1, row, list);
		assertEquals("Open Stage", cell(row, R.id.cell2));
		assertEquals("", cell(row, R.id.cell5));
		assertEquals(View.GONE, row.findViewById(R.id.cell6).getVisibility());

		// the caller lets go of the data
		adapter.changeCursor(null);
		assertEquals(0, adapter.getCount());
	}

	private static String cell(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void bitlyShortenerGetsOneShortLinkPerLongUrlAndNullWithoutTheService() {
		// Routes HTTP through the local server on port 8089 as a proxy, so the shortener's
		// requests reach it.
		System.setProperty("http.proxyHost", "localhost");
		try {
			System.setProperty("http.proxyPort", "8089");
			// The trailing space is deliberate: the next call, without it, must return the same
			// link.
			String link = BitlyShortener.shorten("http://localhost:8089/web/tickets ");
			assertTrue(link, link.startsWith("http://j.mp/"));
			assertEquals(link, BitlyShortener.shorten("http://localhost:8089/web/tickets"));
			assertNotEquals(link, BitlyShortener.shorten("http://localhost:8089/web/info"));
			// With nothing listening on port 1 the request fails and shorten returns null.
			System.setProperty("http.proxyPort", "1");
			assertNull(BitlyShortener.shorten("http://localhost:8089/web/tickets"));
		} finally {
			// Clearing both properties in finally lets later tests connect directly even after a
			// failed assertion.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
