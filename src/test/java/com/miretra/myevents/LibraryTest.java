package com.miretra.myevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.miretra.api.BitlyShortener;
import com.miretra.api.CalendarView;

/** The library pieces that the app's screens don't use, as their callers would use them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends FromStart {

	@Test
	public void calendarViewHandsTheClickedDayOfTheShownMonthToItsCallback() {
		CalendarView view = new CalendarView(RuntimeEnvironment.getApplication(), 2026, 11);
		AtomicReference<GregorianCalendar> clicked = new AtomicReference<GregorianCalendar>();
		view.setCalendarCallback(clicked::set);
		ViewGroup header = (ViewGroup) view.getChildAt(0);
		header.getChildAt(2).performClick(); // ">" to January of the next year
		assertEquals("January 2027", ((TextView) header.getChildAt(1)).getText().toString());
		for (int row = 2; row < view.getChildCount(); row++) {
			ViewGroup week = (ViewGroup) view.getChildAt(row);
			for (int day = 0; day < week.getChildCount(); day++) {
				if ("25".equals(((TextView) week.getChildAt(day)).getText().toString()))
					week.getChildAt(day).performClick();
			}
		}
		assertEquals(new GregorianCalendar(2027, 0, 25), clicked.get());
	}

	@Test
	public void bitlyShortenerGetsOneShortLinkPerLongUrlAndNullWithoutTheService() {
		System.setProperty("http.proxyHost", "localhost");
		try {
			System.setProperty("http.proxyPort", "8089");
			String link = BitlyShortener.shorten("http://localhost:8089/web/tickets ");
			assertTrue(link, link.startsWith("http://j.mp/"));
			assertEquals(link, BitlyShortener.shorten("http://localhost:8089/web/tickets"));
			assertNotEquals(link, BitlyShortener.shorten("http://localhost:8089/web/info"));
			System.setProperty("http.proxyPort", "1");
			assertNull(BitlyShortener.shorten("http://localhost:8089/web/tickets"));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
