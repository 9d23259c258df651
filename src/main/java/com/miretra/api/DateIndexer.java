package com.miretra.api;

import android.database.Cursor;
import android.widget.SectionIndexer;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;

/**
 * Sections of a cursor's rows by day: one section for each day from the day of from to the day
 * of to, a row falling in the section of the day of its date column (QUERY_DATETIME_FORMAT).
 * The rows are expected in date order, as the calendar queries return them. The rows' sections
 * and the labels are worked out once, when the indexer is made, since the adapter asks for them
 * with every view.
 */
public class DateIndexer implements SectionIndexer {

	private long[] mDays;
	private String[] mLabels;
	private int[] mRowSections;

	public DateIndexer(Cursor c, int dateCol, long from, long to) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(from);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		int count = 0;
		// Counts the day starts at or before to. A from on day 1 at 14:00 and a to on day 3 at
		// 09:00 give 3 sections.
		for (Calendar d = (Calendar) day.clone(); d.getTimeInMillis() <= to; d.add(Calendar.DAY_OF_MONTH, 1))
			count++;
		// At least one section, even when to falls before from's day, so mDays[0] always exists
		// for sectionOf.
		this.mDays = new long[Math.max(count, 1)];
		this.mLabels = new String[this.mDays.length];
		DateFormat format = DateFormat.getDateInstance(DateFormat.FULL);
		for (int i = 0; i < this.mDays.length; i++) {
			this.mDays[i] = day.getTimeInMillis();
			this.mLabels[i] = format.format(day.getTime());
			// Adding a calendar day keeps every start at midnight across daylight-saving changes,
			// which adding 86400000 ms would not.
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		this.mRowSections = new int[c.getCount()];
		// The cursor's position is restored afterwards, so the adapter reading the same cursor is
		// not moved.
		int saved = c.getPosition();
		for (int position = 0; position < this.mRowSections.length; position++)
			this.mRowSections[position] = sectionOf(c, dateCol, position);
		c.moveToPosition(saved);
	}

	/** The section of the row at the position; rows before from or after to fall in the first or last. */
	private int sectionOf(Cursor c, int dateCol, int position) {
		// A null or unparsable date counts as the first day, so that row lands in section 0.
		long time = this.mDays[0];
		try {
			if (c.moveToPosition(position) && !c.isNull(dateCol))
				time = Constants.QUERY_DATETIME_FORMAT.parse(c.getString(dateCol)).getTime();
		} catch (ParseException e) {
			FQUtils.logEvent(1, "DateIndexer", "sectionOf", "Bad date at " + position);
		}
		int section = 0;
		while (section < this.mDays.length - 1 && time >= this.mDays[section + 1])
			section++;
		return section;
	}

	public int getSectionForPosition(int position) {
		// position must be below the cursor's row count at construction; rows added later have no
		// section.
		return this.mRowSections[position];
	}

	/** The position of the first row in the section or a later one; the row count when there is none. */
	public int getPositionForSection(int section) {
		for (int position = 0; position < this.mRowSections.length; position++) {
			// With >=, a section that has no rows maps to the first row of the next section that
			// has some.
			if (this.mRowSections[position] >= section)
				return position;
		}
		return this.mRowSections.length;
	}

	/** The sections' labels: the date of each day. */
	public Object[] getSections() {
		return this.mLabels;
	}

	/** The sections' days, as the milliseconds of each day's start. */
	public Object[] getSectionsData() {
		Long[] days = new Long[this.mDays.length];
		for (int i = 0; i < days.length; i++)
			days[i] = this.mDays[i];
		return days;
	}
}
