/*
 * Opens the page list from the landing's About button and checks that its pages come back sorted
 * and grouped under letter headers. It also taps one page twice in quick succession and checks
 * that only the top copy's banner keeps rotating. Last, it waits for that page's details and media
 * to load.
 */
package com.miretra.myevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;

import com.miretra.api.Event;
import com.miretra.widgets.sectionedlist.SectionListAdapter;
import com.miretra.widgets.sectionedlist.SectionListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PagesTest extends FromStart {

	@Test
	public void thePageListListsThePagesAndAPageOpensItsDetails() {
		Landing landing = startLanding();
		clickButton(landing, "About");
		Listing listing = next(Listing.class);
		ListView pages = (ListView) listing.findViewById(R.id.calendar_filter1);
		waitFor("the pages", () -> pages.getAdapter() != null);

		// alphabetical, under their first letters
		SectionListAdapter rows = (SectionListAdapter) pages.getAdapter();
		// Six rows mix header strings with SectionListItem rows: row 0 is the letter V, row 1
		// Volunteers, and row 3 History.
		assertEquals(6, rows.getCount());
		assertEquals("V", rows.getItem(0));
		assertEquals("Volunteers", ((Event) ((SectionListItem) rows.getItem(1)).item).getTitle());
		assertEquals("History", ((Event) ((SectionListItem) rows.getItem(3)).item).getTitle());

		// a second tap, before the page shows, opens it twice: the one on top rotates its banner,
		// the first one, stopped under it, its own no more
		pages.performItemClick(null, 3, 3);
		// Each tap on row 3 starts an intent; the first is popped and built by hand, and the
		// second is left for next.
		pages.performItemClick(null, 3, 3);
		ActivityController<PageDetails> first = Robolectric.buildActivity(PageDetails.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		PageDetails page = next(PageDetails.class);
		first.pause().stop();
		assertTrue(bannerRotates(page));
		assertFalse(bannerRotates(first.get()));
		waitFor("the page", () -> "History".equals(text(page, R.id.detail_heading_title)));
		// A page keeps the add-to-calendar control GONE, and its media gallery turns visible only
		// once the media has loaded.
		assertEquals(View.GONE, page.findViewById(R.id.add_to_calendar).getVisibility());
		Gallery gallery = (Gallery) page.findViewById(R.id.event_gallery);
		waitFor("the media", () -> gallery.getVisibility() == View.VISIBLE);
	}
}
