/*
 * Binds an array of sectioned list items, each wrapping an Event, to event list rows, filling a
 * star icon, title, place, date text, ticket text and teaser, and colouring the row by whether the
 * event is a favourite. getView leaves state in view tags that the star's click listener reads
 * back later. The row carries "VIEWGROUP" plus the event id, the star carries
 * "favouriteId:calendarId", cell3 carries the list position and cell5 carries
 * "startMillis:endMillis". A click on the star first makes sure a calendar is selected, then
 * removes the event from that calendar or inserts it, updates the Event and the row in place, and
 * runs an AsyncCRUD request recording the change.
 */
package com.miretra.api;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miretra.async.AsyncCRUD;
import com.miretra.widgets.sectionedlist.SectionListItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class EventArrayAdapter extends ArrayAdapter<SectionListItem> {

    private Context mContext;
    /**
     * The same array handed to the superclass; getView and the star listener both index it by list
     * position.
     */
    private final SectionListItem[] items;
    /**
     * These three formatters are fixed to the Eastern and Pacific zones in the constructor; the
     * two time formatters build the dual-zone start text when mUsePTTimeZone is true.
     */
    private SimpleDateFormat etDateSdf;
    private SimpleDateFormat etTimeSdf;
    private SimpleDateFormat ptTimeSdf;
    private LayoutInflater inflater;
    private Resources res;
    /**
     * Read once in the constructor, so a change to the global takes effect only for a newly built
     * adapter.
     */
    private boolean mUsePTTimeZone;

    public EventArrayAdapter(Context context, int textViewResourceId, SectionListItem[] objects) {
        super(context, textViewResourceId, objects);

        mContext = context;
        items = objects;

        res = mContext.getResources();

        // SimpleDateFormat formats in the default zone unless told otherwise, so the zones are set
        // right after the patterns are loaded from string resources.
        etDateSdf = new SimpleDateFormat(context.getString(R.string.et_date_format));
        etTimeSdf = new SimpleDateFormat(context.getString(R.string.et_time_format));
        ptTimeSdf = new SimpleDateFormat(context.getString(R.string.pt_time_format));
        etDateSdf.setTimeZone(TimeZone.getTimeZone("Canada/Eastern"));
        etTimeSdf.setTimeZone(TimeZone.getTimeZone("Canada/Eastern"));
        ptTimeSdf.setTimeZone(TimeZone.getTimeZone("Canada/Pacific"));

        mUsePTTimeZone = Globals.getGlobalBool("APP_GLOBALS", "USE_ET_PT_TIMEZONES");

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row arrives with the previous event's text, colours, visibility and tags, so
        // each value set below replaces one left by an earlier row.
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.event_list_row, null);
        }

        // A null item returns the row unchanged, as inflated or recycled.
        SectionListItem sItem = items[position];
        if (sItem != null) {
            // Assumes every item wraps an Event; the cast throws ClassCastException otherwise.
            final Event item = (Event)sItem.item;
            ImageView cell1 = (ImageView)v.findViewById(R.id.cell1);
            TextView cell2 = (TextView)v.findViewById(R.id.cell2);
            final ImageView cell3 = (ImageView)v.findViewById(R.id.cell3);
            TextView cell4 = (TextView)v.findViewById(R.id.cell4);
            TextView cell5 = (TextView)v.findViewById(R.id.cell5);
            TextView cell6 = (TextView)v.findViewById(R.id.cell6);
            final TextView cell7 = (TextView)v.findViewById(R.id.cell7);

            FQUtils.logEvent(Log.WARN, "EventArrayAdapter", "getView", "Enter");

            boolean isFavourite = false;

            if (cell1 != null) {
                int eventId = item.getId();
                // The listener finds this row again with findViewWithTag from the root view, which
                // returns the first view carrying the tag.
                v.setTag("VIEWGROUP" + eventId);
                // Only events with a start get a visible star and a click listener; otherwise the
                // star is hidden.
                if (!FQUtils.isStringEmpty(item.getStart())) {
                    cell1.setVisibility(View.VISIBLE);
                    final int favouriteId = item.getFavouriteId();
                    int calendarId = item.getCalendarId();

                    // A positive favourite id marks a favourite, and the tag joins it with the
                    // calendar entry id; favourite 12 stored as calendar entry 3 gives "12:3".
                    if (favouriteId > 0) {
                        String tag = favouriteId + ":" + calendarId;
                        cell1.setImageResource(R.drawable.star_yellow);
                        cell1.setTag(tag);
                        cell3.setTag(position);
                        isFavourite = true;
                        v.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.gradient_titlebar_bg));

                    } else {
                        // A non-favourite tag holds the negated event id and a zero calendar id,
                        // so event 57 gives "-57:0"; the listener takes a non-positive first part
                        // as "not added yet" and negates it back to the event id.
                        String tag = (eventId * -1) + ":0";
                        cell1.setImageResource(R.drawable.star_white);
                        cell1.setTag(tag);
                        // The listener parses this position to fetch the Event from items.
                        cell3.setTag(position);
                        isFavourite = false;
                        v.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.gradient_listview_bg));
                    }

                    cell1.setOnClickListener(new View.OnClickListener() {

                        public void onClick(final View calBtn) {

                            // A value of -1 means no calendar has been chosen in the app calendar
                            // yet.
                            int selectedCal = (int)Globals.getAppCalendar().getSelectedCalendar();
                            final View v = calBtn;

                            FQUtils.logEvent(Log.DEBUG, "EventArrayAdapter", "onFavouriteClick", "calPref: " + selectedCal);

                            if (selectedCal == -1) {
                                // The stored preference is consulted only when the in-memory
                                // selection is unset.
                                selectedCal = FQUtils.getSharedPreference(mContext, "CALENDAR_PREF", -1);
                            }
                            //If not specified, show the calendar list
                            if (selectedCal == -1) {
                                // The names and ids lists are filled in the same loop, so index i
                                // in one matches index i in the other.
                                ArrayList<CalendarEvent.CalendarListItem> myCalList = Globals.getAppCalendar().getCalendars();
                                ArrayList<CharSequence> calEntries = new ArrayList<CharSequence>();
                                ArrayList<Integer> calEntryValues = new ArrayList<Integer>();
                                for (CalendarEvent.CalendarListItem cal : myCalList)  {
                                    calEntries.add(cal.getCalendarName());
                                    calEntryValues.add((int)cal.getCalendarId());
                                }
                                final CharSequence[] calPrefEntries = calEntries.toArray(new CharSequence[calEntries.size()]);
                                final Integer[] calPrefEntryValues = calEntryValues.toArray(new Integer[calEntryValues.size()]);

                                // With exactly one calendar it is selected and the click ends
                                // without toggling the star; a second tap adds or removes the
                                // event.
                                if (calPrefEntryValues.length == 1) {
                                    Globals.getAppCalendar().setSelectedCalendar(calPrefEntryValues[0]);
                                    return;
                                } else if (calPrefEntryValues.length > 1) {
                                    // Picking an entry stores it in both the app calendar and the
                                    // shared preference, and OK re-clicks the star so this
                                    // listener runs again with a selection; pressing OK without
                                    // picking leaves both at -1, so the dialog appears again.
                                    AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
                                    adb.setTitle(R.string.calendar_not_setup_title);
                                    adb.setSingleChoiceItems(calPrefEntries, -1, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int item) {
                                            Globals.getAppCalendar().setSelectedCalendar(calPrefEntryValues[item]);
                                            FQUtils.setSharedPreference(mContext, "CALENDAR_PREF", calPrefEntryValues[item].intValue());
                                        }
                                    });
                                    adb.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            calBtn.performClick();
                                        }
                                    });
                                    AlertDialog ad = adb.create();
                                    ad.show();
                                    return;
                                } else {
                                    // With no calendars a message is shown and nothing else
                                    // changes.
                                    AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
                                    adb.setTitle("Alert Dialog with ListView and Radio button");
                                    adb.setTitle(R.string.calendar_not_setup_title);
                                    adb.setMessage(R.string.calendar_not_available_msg);
                                    adb.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                                    AlertDialog ad = adb.create();
                                    ad.show();
                                    return;
                                }
                            }

                            // From here selectedCal is a real calendar id, from memory, the
                            // preference or the dialog.
                            Globals.getAppCalendar().setSelectedCalendar(selectedCal);

                            //Get the tag from the selected view group cell data
                            String tag = (String)v.getTag();
                            // The clicked star's tag is parsed; "-57:0" gives favId -57, calId 0
                            // and eventId 57, while "57:812" gives favId 57, calId 812 and eventId
                            // 57.
                            String[] idList = tag.split(":");

                            int favId = Integer.parseInt(idList[0]);
                            long calId;
                            calId = Long.parseLong(idList[1]);
                            int eventId = favId;
                            if (eventId > 0) {
                                eventId = favId;
                            } else {
                                eventId = favId * -1;
                            }
                            View rootView = v.getRootView();
                            // The row is found through the whole window's root view by its
                            // "VIEWGROUP" tag, and the cells below are updated on that row.
                            ViewGroup calEventCell = (ViewGroup)rootView.findViewWithTag("VIEWGROUP" + eventId);

                            ImageView cell1 = (ImageView)calEventCell.findViewById(R.id.cell1);
                            TextView cell2 = (TextView)calEventCell.findViewById(R.id.cell2);
                            final ImageView cell3 = (ImageView)calEventCell.findViewById(R.id.cell3);
                            TextView cell4 = (TextView)calEventCell.findViewById(R.id.cell4);
                            TextView cell5 = (TextView)calEventCell.findViewById(R.id.cell5);
                            TextView cell6 = (TextView)calEventCell.findViewById(R.id.cell6);

                            FQUtils.logEvent(Log.WARN, "CalendarActivity", "onFavouriteClick", "cell3.getTag(): " + cell3.getTag().toString());

                            // The position stored in cell3 selects the Event, whose favourite and
                            // calendar ids are updated below so a later getView redraws the row in
                            // its new state.
                            int eventPos = Integer.parseInt(cell3.getTag().toString());

                            Event event = (Event)items[eventPos].item;

                            AsyncCRUD asyncCRUD = null;

                            // These defaults describe an add; the remove branch switches them to
                            // delete, and okToCRUD turns false only when the insert throws.
                            AsyncCRUD.CRUD_ACTION crudAction = AsyncCRUD.CRUD_ACTION.CREATE;
                            AsyncCRUD.QUERY_ID crudId = AsyncCRUD.QUERY_ID.ADD_MY_EVENT;
                            boolean okToCRUD = true;

                            ContentValues crudValues = new ContentValues();
                            crudValues.put("EVENT_ID", eventId);

                            if (favId > 0) {
                                // The calendar entry recorded in the tag is deleted, and the tag
                                // becomes the negated id with calendar 0, so "57:812" becomes
                                // "-57:0" and the next click takes the add branch.
                                Globals.getAppCalendar().removeEvent(calId);
                                int newFavouriteId = favId * -1;
                                tag = FQUtils.join(new int[] {newFavouriteId, 0}, ":");
                                event.setFavouriteId(newFavouriteId);
                                event.setCalendarId(0);
                                cell1.setImageResource(R.drawable.star_white);
                                cell3.setImageResource(R.drawable.button_disclosure);
                                cell1.setTag(tag);

                                calEventCell.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.gradient_listview_bg));
                                cell2.setTextColor(res.getColor(R.color.FQ_BLACK));
                                cell4.setTextColor(res.getColor(R.color.FQ_BLACK));
                                cell5.setTextColor(res.getColor(R.color.FQ_BLACK));
                                cell6.setTextColor(res.getColor(R.color.FQ_BLACK));

                                cell7.setTextColor(res.getColor(R.color.FQ_RED));

                                FQUtils.writeToStats("remove", "mobile", "calendar", eventId + "");
                                Toast.makeText(mContext, mContext.getString(R.string.calendar_removed_ok), Toast.LENGTH_SHORT).show();

                                crudValues.put("ACTION", "DELETE");
                                crudAction = AsyncCRUD.CRUD_ACTION.DELETE;
                                crudId = AsyncCRUD.QUERY_ID.DELETE_MY_EVENT;
                            } else {
                                // The "start:end" millisecond pair comes from the tag getView
                                // wrote on cell5, where an end of 0 means the event has no end.
                                String dateTag = (String)cell5.getTag();
                                String[] dateList = dateTag.split(":");
                                long startDate = Long.parseLong(dateList[0]);
                                long endDate = Long.parseLong(dateList[1]);
                                // Worked example: a start of 1,000,000 ms gets an end of 1,000,000
                                // + 10,800,000 = 11,800,000 ms.
                                if (endDate == 0) {
                                    // set end date to 3 hours later
                                    endDate = startDate + 3 * 60 * 60 * 1000;
                                }
                                try {
                                    // Title and place come from the row's text, and the returned
                                    // entry id is saved on the Event and in the tag so a later
                                    // removal deletes this entry.
                                    calId = Globals.getAppCalendar().insertEvent(cell2.getText().toString(), cell4.getText().toString(), startDate, endDate);
                                    FQUtils.logEvent(Log.WARN, "CalendarActivity", "ADD_MY_EVENT", "calEventId: " + calId);
                                    // favId is non-positive here, so negating it yields the event
                                    // id; event 57 inserted as entry 812 gets the tag "57:812".
                                    int newFavouriteId = favId * -1;
                                    event.setFavouriteId(newFavouriteId);
                                    event.setCalendarId((int)calId);
                                    tag = newFavouriteId + ":" + calId;
                                    cell1.setImageResource(R.drawable.star_yellow);
                                    cell3.setImageResource(R.drawable.button_disclosure);
                                    cell1.setTag(tag);

                                    calEventCell.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.gradient_titlebar_bg));
                                    cell2.setTextColor(res.getColor(R.color.FQ_WHITE));
                                    cell4.setTextColor(res.getColor(R.color.FQ_WHITE));
                                    cell5.setTextColor(res.getColor(R.color.FQ_WHITE));
                                    cell6.setTextColor(res.getColor(R.color.FQ_WHITE));

                                    cell7.setTextColor(res.getColor(R.color.FQ_YELLOW));

                                    FQUtils.writeToStats("add", "mobile", "calendar", eventId + "");
                                    Toast.makeText(mContext, mContext.getString(R.string.calendar_added_ok), Toast.LENGTH_SHORT).show();

                                    crudValues.put("ACTION", "ADD");
                                    crudValues.put("CALENDAR_ID", calId);
                                    crudAction = AsyncCRUD.CRUD_ACTION.CREATE;
                                    crudId = AsyncCRUD.QUERY_ID.ADD_MY_EVENT;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(mContext, mContext.getString(R.string.calendar_added_failed), Toast.LENGTH_SHORT).show();
                                    okToCRUD = false;
                                }
                            }

                            // A removal always sends its DELETE request, while an add sends its
                            // request only after a successful insert.
                            if (okToCRUD) {
                                asyncCRUD = new AsyncCRUD(mContext, null, crudAction, crudId, crudValues);
                                asyncCRUD.run();
                            }
                        }
                    });
                } else {
                    cell1.setVisibility(View.GONE);
                }
                if (cell7 != null) {
                    // The teaser takes the favourite colour scheme, yellow on favourites and red
                    // otherwise, matching what the star listener sets after a toggle.
                    String teaser = item.getTeaser();
                    if (!FQUtils.isStringEmpty(teaser)) {
                        cell7.setText(teaser);
                        cell7.setVisibility(View.VISIBLE);
                        if (isFavourite) {
                            cell7.setTextColor(res.getColor(R.color.FQ_YELLOW));
                        } else {
                            cell7.setTextColor(res.getColor(R.color.FQ_RED));
                        }
                    } else {
                        cell7.setVisibility(View.GONE);
                    }
                }
                if (cell2 != null) {
                    cell2.setText(item.getTitle());
                    if (isFavourite) {
                        cell2.setTextColor(res.getColor(R.color.FQ_WHITE));
                    } else {
                        cell2.setTextColor(res.getColor(R.color.FQ_BLACK));
                    }
                }
                if (cell4 != null) {
                    // An empty place hides cell4 entirely rather than showing blank text.
                    if (!FQUtils.isStringEmpty(item.getPlace())) {
                        cell4.setText(item.getPlace());
                        cell4.setVisibility(View.VISIBLE);
                        if (isFavourite) {
                            cell4.setTextColor(res.getColor(R.color.FQ_WHITE));
                        } else {
                            cell4.setTextColor(res.getColor(R.color.FQ_BLACK));
                        }
                    } else {
                        cell4.setVisibility(View.GONE);
                    }
                }
                if (cell5 != null) {
                    // These formatters are built on each call and use the device's default zone,
                    // unlike the fixed-zone fields.
                    SimpleDateFormat sdfDate = new SimpleDateFormat(mContext.getString(R.string.date_format));
                    SimpleDateFormat sdfTime = new SimpleDateFormat(mContext.getString(R.string.time_format));
                    SimpleDateFormat sdfFullDay = new SimpleDateFormat(mContext.getString(R.string.fullday_format));

                    Date date = null;
                    Date endDate = null;

                    String start = item.getStart();
                    String end = item.getEnd();
                    // Only a value of exactly 1 counts as a full-day event.
                    boolean isFullDay = (item.getFullDay() == 1 ? true : false);

                    try {
                        String tag = "";
                        if (isFullDay == true) {
                            if (!FQUtils.isStringEmpty(start)) {
                                date = Constants.QUERY_DATETIME_FORMAT.parse(start);
                            }
                            if (!FQUtils.isStringEmpty(end)) {
                                endDate = Constants.QUERY_DATETIME_FORMAT.parse(end);
                            }

                            String dateStr;
                            // A full-day event shows a "start - end" day range only when both
                            // dates parse; with either one missing it shows the all-day text
                            // instead.
                            if (date != null && endDate != null) {
                                dateStr = sdfFullDay.format(date) + " - " + sdfFullDay.format(endDate);
                            } else {
                                dateStr = mContext.getString(R.string.all_day_event);
                            }
                            cell5.setText(dateStr);
                        } else {
                            if (!FQUtils.isStringEmpty(start)) {
                                date = Constants.QUERY_DATETIME_FORMAT.parse(start);
                            }
                            if (!FQUtils.isStringEmpty(end)) {
                                endDate = Constants.QUERY_DATETIME_FORMAT.parse(end);
                            }

                            if ("START_END".equals(item.getDateDisplay())) {
                                String dateStr = "";

                                // In the single-zone mode a start and end give "start - end"
                                // times, while a start alone gives the "starts" label, a colon and
                                // the time; with neither, the text stays empty.
                                if (mUsePTTimeZone == false) {
                                    if (date != null) {
                                        dateStr += sdfTime.format(date);
                                    }
                                    if (endDate != null) {
                                        dateStr += " - " + sdfTime.format(endDate);
                                    } else {
                                        if (dateStr.length() > 0) {
                                            dateStr = mContext.getString(R.string.starts) + ": " + dateStr;
                                        }
                                    }
                                    // Unless the list is ordered by START, the day is prefixed to
                                    // the time, when there is a start.
                                    if (! "START".equals(item.getOrderBy()) && date != null) {
                                        dateStr = sdfFullDay.format(date) + ", " + dateStr;
                                    }
                                } else if (date != null) {
                                    // The UTC calendar leaves the instant unchanged, and each
                                    // formatter applies its own zone, so a start at 23:00 UTC in
                                    // summer renders as 19:00 Eastern and 16:00 Pacific, joined by
                                    // "/"; the end time is not shown in this mode.
                                    Calendar etCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                    etCal.setTime(date);

                                    dateStr = mContext.getString(R.string.starts) + ": " +
                                              etTimeSdf.format(etCal.getTime()) + "/" +
                                              ptTimeSdf.format(etCal.getTime());
                                }

                                cell5.setText(dateStr);
                            } else if ("START_ONLY".equals(item.getDateDisplay())) {
                                // START_ONLY shows just the start date, and any other display
                                // value leaves cell5's text as it was.
                                String dateStr = date != null ? sdfDate.format(date) : "";
                                cell5.setText(dateStr);
                            }
                        }

                        if (isFavourite) {
                            cell5.setTextColor(res.getColor(R.color.FQ_WHITE));
                        } else {
                            cell5.setTextColor(res.getColor(R.color.FQ_BLACK));
                        }
                        // The tag built here is what the star listener splits; start 1000 with end
                        // 5000 gives "1000:5000", a start with no end gives "1000:0", and no start
                        // gives only the end part, such as "5000" or "0".
                        if (date != null) {
                            tag += date.getTime() + ":";
                        }
                        if (endDate != null) {
                            tag += endDate.getTime();
                        } else {
                            tag += "0";
                        }
                        cell5.setTag(tag);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                if (cell6 != null) {
                    String price = item.getTicketInfo();
                    // Ticket information is shown as plain text in cell6, coloured white or black
                    // by the favourite state like the other cells.
                    if (!FQUtils.isStringEmpty(price)) {
                        cell6.setText(price);
                        // Shown only when there is text; an empty value hides it.
                        cell6.setVisibility(View.VISIBLE);
                        if (isFavourite) {
                            cell6.setTextColor(res.getColor(R.color.FQ_WHITE));
                        } else {
                            cell6.setTextColor(res.getColor(R.color.FQ_BLACK));
                        }
                    } else {
                        cell6.setVisibility(View.GONE);
                    }
                }
            }
        }
        // Returns the recycled or newly inflated row, filled only when the item at this position
        // was not null.
        return v;
    }
}
