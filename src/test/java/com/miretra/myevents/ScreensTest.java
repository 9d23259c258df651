/*
 * Walks the landing's other screens under Robolectric, checking their content and the intents that
 * their buttons start. Each test starts from the landing or the splash. started pops the next
 * started intent. secondCopyKeepsItsBanner builds two copies of one screen from an intent and
 * checks that stopping the first leaves the second's banner rotating. Some tests first change the
 * festival through the APP_ID preference, or the language and calendar through Settings, then
 * check the screens that read them. The stats test runs the event service by hand once the splash
 * is destroyed.
 */
package com.miretra.myevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.ListPreference;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.widgets.sectionedlist.SectionListAdapter;

import java.util.Arrays;

import devicecalendar.DeviceCalendarProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The landing's other screens: admission, info, news, sponsors, more, settings, child festivals. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends FromStart {

	/**
	 * Returns null when nothing was started since the last pop, which the test of a link without a
	 * URL asserts.
	 */
	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Opens the screen twice from one intent, as a second tap would, and stops the first copy; the second's banner must rotate on. */
	private static <T extends Activity> T secondCopyKeepsItsBanner(Class<T> screen, Intent intent) {
		// Both copies are set up before the first stops, as a double tap would leave them. The
		// second is stopped as well before it is returned, so callers use it only to find its
		// views.
		ActivityController<T> first = Robolectric.buildActivity(screen, intent).setup();
		ActivityController<T> second = Robolectric.buildActivity(screen, intent).setup();
		first.pause().stop();
		assertTrue(screen.getSimpleName() + ": the second copy's banner was stopped", bannerRotates(second.get()));
		second.pause().stop();
		return second.get();
	}

	@Test
	public void aScreenOpenedTwiceKeepsTheSecondCopysBannerWhenTheFirstStops() {
		Landing landing = startLanding();
		// Reusing the landing's own intent checks the landing in the same way as the screens it
		// opens.
		secondCopyKeepsItsBanner(Landing.class, landing.getIntent());
		clickButton(landing, "Admission");
		secondCopyKeepsItsBanner(Admissions.class, started());
		clickButton(landing, "Info");
		secondCopyKeepsItsBanner(Info.class, started());
		clickButton(landing, "About");
		secondCopyKeepsItsBanner(Listing.class, started());
		clickButton(landing, "News");
		secondCopyKeepsItsBanner(News.class, started());

		clickButton(landing, "Events");
		// The returned Calendar copy is stopped, yet its list is still awaited and its row 3
		// tapped, to reach Details.
		ListView events = (ListView) secondCopyKeepsItsBanner(Calendar.class, started()).findViewById(R.id.calendar_filter1);
		waitFor("the events", () -> events.getAdapter() != null);
		events.performItemClick(null, 3, 3);
		secondCopyKeepsItsBanner(Details.class, started());

		clickButton(landing, "Sponsors");
		ListView sponsors = secondCopyKeepsItsBanner(Sponsors.class, started()).getListView();
		waitFor("the sponsors", () -> sponsors.getAdapter() != null && sponsors.getAdapter().getCount() == 3);
		sponsors.performItemClick(null, 0, 0);
		secondCopyKeepsItsBanner(SponsorDetails.class, started());
	}

	@Test
	public void admissionShowsTheTextAndBuysOnlineOrCalls() {
		Landing landing = startLanding();
		clickButton(landing, "Admission");
		Admissions adm = next(Admissions.class);
		WebView info = (WebView) adm.findViewById(R.id.admission_info);
		// The admission text is loaded with a base URL, so it is read through
		// getLastLoadDataWithBaseURL rather than the getLastLoadData that the info screen uses.
		waitFor("the admission text", () -> shadowOf(info).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(info).getLastLoadDataWithBaseURL().data.contains("Adults $12"));

		adm.findViewById(R.id.buy_online_button).performClick();
		Intent buy = started();
		assertEquals("com.miretra.myevents.AppWebView", buy.getComponent().getClassName());
		assertEquals("http://localhost:8089/web/tickets.html", buy.getStringExtra("URL"));
		assertEquals("LINK", buy.getStringExtra("TYPE"));

		adm.findViewById(R.id.call_button).performClick();
		Intent call = started();
		// Calling admissions only opens the dialer, through ACTION_DIAL.
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:+1-613-555-0100", call.getDataString());
	}

	@Test
	public void infoShowsTheDescriptionAndOpensTheWebsite() {
		Landing landing = startLanding();
		clickButton(landing, "Info");
		Info info = next(Info.class);
		WebView text = (WebView) info.findViewById(R.id.info_description);
		waitFor("the info text", () -> shadowOf(text).getLastLoadData() != null);
		assertTrue(shadowOf(text).getLastLoadData().data.contains("lantern walks"));

		info.findViewById(R.id.info_website_button).performClick();
		Intent web = started();
		assertEquals("com.miretra.myevents.AppWebView", web.getComponent().getClassName());
		assertEquals("http://localhost:8089/web/riverside.html", web.getStringExtra("URL"));
	}

	@Test
	public void moreListsTheInformationItemsAndOpensOne() {
		// More is reached through the landing's option_more_layout rather than a labelled feature
		// button.
		startLanding().findViewById(R.id.option_more_layout).performClick();
		More more = next(More.class);
		ListView list = more.getListView();
		waitFor("the items", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("Riverside Harvest Festival", text(more, R.id.fest_title));

		list.performItemClick(null, 0, 0);
		Intent web = started();
		assertEquals("com.miretra.myevents.AppWebView", web.getComponent().getClassName());
		assertEquals("Festival website", web.getStringExtra("TITLE"));
		assertEquals("http://localhost:8089/web/riverside.html", web.getStringExtra("URL"));

		// Row 1 opens AppWebView on inline text given through loadData rather than on a URL.
		list.performItemClick(null, 1, 1);
		WebView page = (WebView) next(AppWebView.class).findViewById(R.id.web_view);
		assertTrue(shadowOf(page).getLastLoadData().data.contains("Ask at the Visitor Centre."));
	}

	@Test
	public void settingsLanguageAndCalendarAreStoredAndUsed() {
		// The device calendar provider is registered under the CalendarContract authority, so the
		// calendar preference can list the phone's calendar.
		Robolectric.setupContentProvider(DeviceCalendarProvider.class, CalendarContract.AUTHORITY);
		Landing landing = startLanding();
		landing.findViewById(R.id.option_settings_layout).performClick();
		Settings settings = next(Settings.class);
		ListPreference language = (ListPreference) settings.findPreference("locale_app");
		assertEquals("[Device language, English, français]", Arrays.toString(language.getEntries()));
		// Setting a ListPreference's value is copied into the app's own LOCALE and CALENDAR_PREF
		// preferences and, for the calendar, into the app calendar's selection.
		language.setValue("FR");
		assertEquals("FR", FQUtils.getSharedPreference(settings, "LOCALE", ""));
		ListPreference calendar = (ListPreference) settings.findPreference("google_auth");
		assertEquals("[Phone]", Arrays.toString(calendar.getEntries()));
		calendar.setValue("1");
		assertEquals(1, Globals.getAppCalendar().getSelectedCalendar());
		assertEquals(1, FQUtils.getSharedPreference(settings, "CALENDAR_PREF", 0));

		clickButton(landing, "Admission");
		WebView info = (WebView) next(Admissions.class).findViewById(R.id.admission_info);
		waitFor("the admission text", () -> shadowOf(info).getLastLoadDataWithBaseURL() != null);
		// After the locale switch to FR, the admission text loaded afterwards is the French one.
		assertTrue(shadowOf(info).getLastLoadDataWithBaseURL().data.contains("Adultes 12 $"));
	}

	@Test
	public void websiteLoadsItsUrlAndBackCloses() {
		startSplash();
		Intent intent = new Intent().putExtra("WEBSITE_URL", "http://localhost:8089/web/riverside.html");
		// Website is built directly with a WEBSITE_URL extra once the splash has been started.
		Website site = Robolectric.buildActivity(Website.class, intent).setup().get();
		WebView web = (WebView) site.findViewById(R.id.website_info);
		assertEquals("http://localhost:8089/web/riverside.html", shadowOf(web).getLastLoadedUrl());
		site.findViewById(R.id.title_back).performClick();
		// The title bar's back button finishes the activity.
		assertTrue(site.isFinishing());
	}

	@Test
	public void newsListsTheFeedAndOpensAnItem() {
		Landing landing = startLanding();
		clickButton(landing, "News");
		News news = next(News.class);
		ListView list = news.getListView();
		waitFor("the feed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// Row 1 is the second feed item; it opens AppWebView with that item's title and link.
		list.performItemClick(null, 1, 1);
		Intent web = started();
		assertEquals("com.miretra.myevents.AppWebView", web.getComponent().getClassName());
		assertEquals("Market opens at 10:00", web.getStringExtra("TITLE"));
		assertEquals("http://localhost:8089/web/news_market.html", web.getStringExtra("URL"));
	}

	@Test
	public void statsReachTheServerWhenTheSplashEnds() throws InterruptedException {
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN)).setup();
		waitFor("the splash screen", () -> splash.get().findViewById(R.id.fest_continue) != null);
		drainAppTasks();	// the content syncs that the splash started
		// Destroying the splash starts EventService, whose intent is then taken from the
		// started-service queue.
		splash.destroy();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.miretra.myevents.EventService", service.getComponent().getClassName());
		// startCommand(0, 1) passes no flags and a start id of 1, after which the service posts
		// the queued stats.
		Robolectric.buildService(EventService.class, service).create().startCommand(0, 1);
		waitFor("the stats post", () -> server.getStatsPosts().size() == 1);
		assertEquals("launch:mobile:init", server.getStatsPosts().get(0).get("key1"));
		// The stats table is counted by raw query until it is empty, showing that the rows are
		// deleted once sent; the cursor is closed on each poll.
		waitFor("the sent rows deleted", () -> {
			Cursor c = Globals.getDBAdapter().getByRawQuery("select count(*) from stats", null);
			c.moveToFirst();
			int left = c.getInt(0);
			c.close();
			return left == 0;
		});
	}

	@Test
	public void sponsorsWithoutALevelListEverySponsorAndDetailsFillEachTab() {
		Landing landing = startLanding();
		clickButton(landing, "Sponsors");
		ListView sponsors = next(Sponsors.class).getListView();
		// Three sponsors are listed; row 0 is River Bank, whose details fill every tab.
		waitFor("the sponsors", () -> sponsors.getAdapter() != null && sponsors.getAdapter().getCount() == 3);
		sponsors.performItemClick(null, 0, 0);
		SponsorDetails details = next(SponsorDetails.class);
		waitFor("the sponsor", () -> "River Bank".equals(text(details, R.id.detail_heading_title)));
		assertTrue(shadowOf((WebView) details.findViewById(R.id.sponsor_info)).getLastLoadData().data.contains("main sponsor"));
		assertEquals(View.VISIBLE, details.findViewById(R.id.sponsor_logo).getVisibility());

		ListView past = details.getListView();
		ListView upcoming = (ListView) details.findViewById(R.id.tab3_list);
		ListView pages = (ListView) details.findViewById(R.id.tab4_list);
		waitFor("the events and pages", () -> upcoming.getAdapter() != null && pages.getAdapter() != null);
		((RadioButton) details.findViewById(R.id.tab2_button)).setChecked(true);
		assertEquals(View.VISIBLE, details.findViewById(R.id.tab2_layout).getVisibility());
		past.performItemClick(null, 1, 1);	// row 0 is the date header
		assertEquals(1, started().getIntExtra("ID", 0));
		upcoming.performItemClick(null, 1, 1);
		Intent event = started();
		assertEquals("com.miretra.myevents.Details", event.getComponent().getClassName());
		// A row in the upcoming list opens Details for event 4.
		assertEquals(4, event.getIntExtra("ID", 0));

		((RadioButton) details.findViewById(R.id.tab4_button)).setChecked(true);
		// Position 0 with row id 1 is a page row; it opens no activity but a dialog inside
		// SponsorDetails, titled with the page's name.
		pages.performItemClick(null, 0, 1);
		assertEquals("History", text(details, R.id.generic_dialog_title));
		assertEquals(View.VISIBLE, details.findViewById(R.id.generic_dialog_layout).getVisibility());
	}

	@Test
	public void anInternalLinkButtonOpensAppWebView() {
		// Tickets on the landing is an internal link, so it opens AppWebView with type LINK.
		clickButton(startLanding(), "Tickets");
		Intent web = started();
		assertEquals("com.miretra.myevents.AppWebView", web.getComponent().getClassName());
		assertEquals("LINK", web.getStringExtra("TYPE"));
		assertEquals("http://localhost:8089/web/tickets.html", web.getStringExtra("URL"));
	}

	@Test
	public void unknownButtonsAreLeftOutALinkWithoutUrlOpensNothingAndAnUntitledPageIsListed() {
		// APP_ID 104 switches the app to a festival with a different set of buttons.
		FQUtils.setSharedPreference(RuntimeEnvironment.getApplication(), Constants.APP_ID, 104);
		Landing landing = startLanding();
		android.widget.TableLayout features = (android.widget.TableLayout) landing.findViewById(R.id.features_layout);
		int shown = 0;
		// Counts the cells in every row of the features table.
		for (int r = 0; r < features.getChildCount(); r++) {
			shown += ((ViewGroup) features.getChildAt(r)).getChildCount();
		}
		assertEquals(4, shown);	// Shows, About, Notes, Website; not Games, whose function the app lacks

		clickButton(landing, "Website");
		// The Website button has no URL, so tapping it starts nothing.
		assertNull(started());

		clickButton(landing, "Notes");
		ListView pages = (ListView) next(Listing.class).findViewById(R.id.calendar_filter1);
		waitFor("the pages", () -> pages.getAdapter() != null);
		assertEquals(3, pages.getAdapter().getCount());	// P, Parking, and the untitled page under no letter
		assertEquals("P", ((SectionListAdapter) pages.getAdapter()).getItem(0));
	}

	@Test
	public void aFestivalWithChildrenOffersThemAndSwitchesToTheChosenOne() {
		// APP_ID 102 selects a festival that has child festivals.
		FQUtils.setSharedPreference(RuntimeEnvironment.getApplication(), Constants.APP_ID, 102);
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN)).setup();
		waitFor("the splash screen", () -> splash.get().findViewById(R.id.fest_continue) != null);
		assertEquals("Valley Events", text(splash.get(), R.id.fest_title));
		splash.get().findViewById(R.id.fest_continue).performClick();
		Landing landing = next(Landing.class);
		// The landing starts AppSelect by itself once the children load, so the test waits for a
		// queued intent; peek leaves that intent for started to pop.
		waitFor("the child festivals", () -> shadowOf(landing).peekNextStartedActivity() != null);
		Intent choose = started();
		assertEquals("com.miretra.myevents.AppSelect", choose.getComponent().getClassName());
		ActivityController<AppSelect> selectScreen = Robolectric.buildActivity(AppSelect.class, choose).setup();
		AppSelect select = selectScreen.get();
		Spinner children = (Spinner) select.findViewById(R.id.app_select_list);
		assertEquals(2, children.getCount());	// Winterfest has neither English nor French data
		assertEquals("Autumn Show", children.getSelectedItem());
		selectScreen.pause().stop().restart().resume();	// the user leaves the screen and comes back
		// The count is still 2 after coming back, so the list is not filled a second time.
		assertEquals(2, children.getCount());

		select.findViewById(R.id.app_continue_btn).performClick();
		// Continuing asks for confirmation; the positive button accepts, and idling the main
		// looper runs the work that this tap posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(104, shadowOf(select).getResultIntent().getIntExtra("CHILD_APP_ID", 0));
		// The landing is handed AppSelect's result directly and finishes on receiving it.
		shadowOf(landing).receiveResult(select.getIntent(), Activity.RESULT_OK, shadowOf(select).getResultIntent());
		assertTrue(landing.isFinishing());
		// Restarting the splash loads the chosen child festival, whose title it then shows.
		splash.pause().stop().restart().resume();
		waitFor("the child festival", () -> "Autumn Show".equals(text(splash.get(), R.id.fest_title)));
	}
}
