package com.miretra.api;

import android.database.Cursor;
import android.widget.SectionIndexer;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Sections of a cursor's rows by day: one section for each day from the day of from to the day
 * of to, a row falling in the section of the day of its date column (QUERY_DATETIME_FORMAT).
 * The rows are expected in date order, as the calendar queries return them.
 */
public class DateIndexer implements SectionIndexer {

	private Cursor mCursor;
	private int mDateCol;
	private long[] mDays;

	public DateIndexer(Cursor c, int dateCol, long from, long to) {
		this.mCursor = c;
		this.mDateCol = dateCol;
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(from);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		int count = 0;
		for (Calendar d = (Calendar) day.clone(); d.getTimeInMillis() <= to; d.add(Calendar.DAY_OF_MONTH, 1))
			count++;
		this.mDays = new long[Math.max(count, 1)];
		for (int i = 0; i < this.mDays.length; i++) {
			this.mDays[i] = day.getTimeInMillis();
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	/** The section of the row at the position; rows before from or after to fall in the first or last. */
	public int getSectionForPosition(int position) {
		int saved = this.mCursor.getPosition();
		long time = this.mDays[0];
		try {
			if (this.mCursor.moveToPosition(position) && !this.mCursor.isNull(this.mDateCol))
				time = Constants.QUERY_DATETIME_FORMAT.parse(this.mCursor.getString(this.mDateCol)).getTime();
		} catch (ParseException e) {
			FQUtils.logEvent(1, "DateIndexer", "getSectionForPosition", "Bad date at " + position);
		}
		this.mCursor.moveToPosition(saved);
		int section = 0;
		while (section < this.mDays.length - 1 && time >= this.mDays[section + 1])
			section++;
		return section;
	}

	/** The position of the first row in the section or a later one; the row count when there is none. */
	public int getPositionForSection(int section) {
		int count = this.mCursor.getCount();
		for (int position = 0; position < count; position++) {
			if (getSectionForPosition(position) >= section)
				return position;
		}
		return count;
	}

	/** The sections' labels: the date of each day. */
	public Object[] getSections() {
		String[] labels = new String[this.mDays.length];
		DateFormat format = DateFormat.getDateInstance(DateFormat.FULL);
		for (int i = 0; i < labels.length; i++)
			labels[i] = format.format(new Date(this.mDays[i]));
		return labels;
	}

	/** The sections' days, as the milliseconds of each day's start. */
	public Object[] getSectionsData() {
		Long[] days = new Long[this.mDays.length];
		for (int i = 0; i < days.length; i++)
			days[i] = this.mDays[i];
		return days;
	}
}
