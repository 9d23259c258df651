/*
 * Robolectric tests that reach the calendar screen from the landing through FromStart helpers.
 * They check that the past and upcoming lists put a date header over each day, and that the star
 * stores a favourite and mirrors it into a fake device calendar. They also check that a recycled
 * row is fully rebound for its new event, and that an event without a start is dropped. The
 * waitFor calls hold the checks until their conditions are met, because lists are filled and
 * favourites written after the calls that start them return.
 */
package com.miretra.myevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.api.Constants;
import com.miretra.api.Event;
import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.widgets.sectionedlist.SectionListAdapter;
import com.miretra.widgets.sectionedlist.SectionListItem;

import devicecalendar.DeviceCalendarProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest extends FromStart {

	/**
	 * Closes each cursor after counting, so repeated checks leave none open.
	 */
	private static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void calendarListsPastAndUpcomingEventsUnderDatesAndTheStarTogglesAFavourite() {
		// Registered before the landing starts, so the calendar screen finds a device calendar
		// provider.
		Robolectric.setupContentProvider(DeviceCalendarProvider.class, CalendarContract.AUTHORITY);
		Landing landing = startLanding();
		clickButton(landing, "Events");
		Calendar calendar = next(Calendar.class);
		ListView past = (ListView) calendar.findViewById(R.id.calendar_filter1);
		ListView upcoming = (ListView) calendar.findViewById(R.id.calendar_filter2);
		waitFor("the events", () -> upcoming.getAdapter() != null);

		// past events latest first, each day under its date header
		SectionListAdapter pastRows = (SectionListAdapter) past.getAdapter();
		// Position 0 is a header, so getItem returns its date string rather than a
		// SectionListItem.
		assertEquals("Saturday, June 15, 2024", pastRows.getItem(0));
		assertEquals("Farmers Market", ((Event) ((SectionListItem) pastRows.getItem(1)).item).getTitle());
		assertEquals("Friday, June 14, 2024", pastRows.getItem(2));
		// Two headers, each over one event.
		assertEquals(4, pastRows.getCount());

		calendar.findViewById(R.id.calendar_tab2_button).performClick();
		assertEquals(View.VISIBLE, calendar.findViewById(R.id.calendar_filter2_layout).getVisibility());
		assertEquals(View.GONE, calendar.findViewById(R.id.calendar_filter1_layout).getVisibility());
		SectionListAdapter upcomingRows = (SectionListAdapter) upcoming.getAdapter();
		assertEquals("Friday, July 12, 2030", upcomingRows.getItem(0));
		assertEquals(6, upcomingRows.getCount());
		// The rows must exist as child views before a star inside one can be clicked.
		waitFor("the rows", () -> upcoming.getChildCount() > 1);

		// the device has one calendar: the first tap chooses it, the next one adds the event
		View star = upcoming.getChildAt(1).findViewById(R.id.cell1);
		star.performClick();
		star.performClick();
		String favourite = "select * from events_favourites where id=3";
		// The query runs again on each check, and count closes every cursor.
		waitFor("the favourite", () -> count(Globals.getDBAdapter().getByRawQuery(favourite, null)) == 1);
		android.content.ContentResolver device = RuntimeEnvironment.getApplication().getContentResolver();
		assertEquals(1, count(device.query(CalendarContract.Events.CONTENT_URI, null, "title='Lantern Walk'", null, null)));

		// A third tap removes both copies. The device query has no filter here, so the device
		// calendar must end up empty.
		star.performClick();
		waitFor("the favourite removed", () -> count(Globals.getDBAdapter().getByRawQuery(favourite, null)) == 0);
		assertEquals(0, count(device.query(CalendarContract.Events.CONTENT_URI, null, null, null, null)));
	}

	@Test
	public void aRecycledCalendarRowShowsThePlaceAndTicketsOfItsNewEventOnlyWhereItHasThem() {
		ListView upcoming = openCalendarList(R.id.calendar_filter2);
		SectionListAdapter rows = (SectionListAdapter) upcoming.getAdapter();

		// as the list does when scrolling: the row of Harvest Fair (no place, no ticket info) is
		// handed back for Lantern Walk, then for Harvest Fair again
		View row = rows.getView(3, null, upcoming);
		assertEquals(View.GONE, row.findViewById(R.id.cell4).getVisibility());
		// The row built for Harvest Fair is passed as convertView, so the adapter must show the
		// views it had hidden.
		rows.getView(1, row, upcoming);
		assertEquals("Lantern Walk", ((TextView) row.findViewById(R.id.cell2)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.cell4).getVisibility());
		assertEquals("Visitor Centre", ((TextView) row.findViewById(R.id.cell4)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.cell6).getVisibility());
		// Back on Harvest Fair, the ticket view must be hidden again rather than left as it was
		// last set.
		rows.getView(3, row, upcoming);
		assertEquals("Harvest Fair", ((TextView) row.findViewById(R.id.cell2)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.cell6).getVisibility());
	}

	@Test
	public void anEventWithoutAStartIsLeftOutOfTheCalendar() {
		// Switches to the app with ID 103, whose landing offers a Calendar button.
		FQUtils.setSharedPreference(RuntimeEnvironment.getApplication(), Constants.APP_ID, 103);
		clickButton(startLanding(), "Calendar");
		ListView upcoming = (ListView) next(Calendar.class).findViewById(R.id.calendar_filter2);
		waitFor("the events", () -> upcoming.getAdapter() != null);
		SectionListAdapter rows = (SectionListAdapter) upcoming.getAdapter();
		// One header and one event, so the event without a start added no row.
		assertEquals(2, rows.getCount());
		assertEquals("Seedling Swap", ((Event) ((SectionListItem) rows.getItem(1)).item).getTitle());
	}
}
