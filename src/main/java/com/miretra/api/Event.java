/*
 * Keeps one event row's values as plain fields that a caller sets one by one and the list adapter
 * reads back. Nothing is checked or derived, so a null, zero or odd value comes back exactly as it
 * was stored. The date fields stay as text rather than parsed times.
 */
package com.miretra.api;

/**
 * One row of an event list (calendar, listing, sponsor details), as its list adapter shows it.
 */
public class Event {
	private int id;
	private String title;
	private String teaser;
	private String place;
	private String ticketInfo;
	private String dateDisplay;		// "START_END" or "START_ONLY"
	/**
	 * This pattern matches Constants.QUERY_DATETIME_FORMAT, so that format can parse the text,
	 * e.g. "2014-07-12 20:30:00".
	 */
	private String start;		// "yyyy-MM-dd HH:mm:ss"
	/**
	 * Uses the same text form as start; nothing here parses it or checks that it is not before
	 * start.
	 */
	private String end;
	private int fullDay;		// 1 = all day
	private int favouriteId;		// > 0 when the event is a favourite
	private int calendarId;
	private String orderBy;		// the list's ordering: START, TITLE, ...

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTeaser(String teaser) {
		this.teaser = teaser;
	}

	public String getTeaser() {
		return this.teaser;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getPlace() {
		return this.place;
	}

	public void setTicketInfo(String ticketInfo) {
		this.ticketInfo = ticketInfo;
	}

	public String getTicketInfo() {
		return this.ticketInfo;
	}

	/**
	 * Any text is stored as given; values other than the two named on the field are not rejected.
	 */
	public void setDateDisplay(String dateDisplay) {
		this.dateDisplay = dateDisplay;
	}

	public String getDateDisplay() {
		return this.dateDisplay;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getStart() {
		return this.start;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public String getEnd() {
		return this.end;
	}

	public void setFullDay(int fullDay) {
		this.fullDay = fullDay;
	}

	public int getFullDay() {
		return this.fullDay;
	}

	/**
	 * Stored unchecked, so passing 0 or a negative id is how a caller marks the event as not a
	 * favourite.
	 */
	public void setFavouriteId(int favouriteId) {
		this.favouriteId = favouriteId;
	}

	public int getFavouriteId() {
		return this.favouriteId;
	}

	public void setCalendarId(int calendarId) {
		this.calendarId = calendarId;
	}

	public int getCalendarId() {
		return this.calendarId;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public String getOrderBy() {
		return this.orderBy;
	}
}
