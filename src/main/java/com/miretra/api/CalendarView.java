/*
 * Builds a monthly calendar widget from nested LinearLayouts: a header bar with back and forward
 * arrows around a month title, a row of weekday names, and a fixed grid of six rows by seven day
 * tiles. The constructor creates every view once. After that, each change to the month, year,
 * overlay or styling rebuilds the MonthDisplayHelper where needed and calls setupGrid, which
 * rewrites the text, backgrounds and click listeners of the existing tiles. A tile's background
 * comes from a per-month overlay map of day to state, and today's date is painted last. Tapping a
 * day of the shown month reports that date through the registered CalendarCallback.
 */
package com.miretra.api;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.MonthDisplayHelper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * An Android widget used to display a simple, interactive monthly
 * calendar view.
 */
public class CalendarView extends LinearLayout implements View.OnClickListener {

    /**
     * Receives the date of a tapped day tile, which onClick builds from the displayed year, the
     * displayed 0-based month and the number on the tile.
     */
    public static interface CalendarCallback {
        public void onDateClicked(GregorianCalendar date);
    }

    public static final int DAYS_IN_WEEK = 7;
    public static final int WEEKS_IN_MONTH = 6;
    /**
     * Tile states read from the overlay's inner maps; any other stored value, NORMAL included,
     * falls through to the normal background in setupGrid.
     */
    public static final int NORMAL = 0;
    public static final int HIGHLIGHTED = 1;
    public static final int DISABLED = 2;

    /**
     * Indexed by startOfWeek minus one, so a startOfWeek of 1 picks Calendar.SUNDAY; values
     * outside 1..7 would index past this array when the weekday header is built.
     */
    public static final int[] DAYS = { Calendar.SUNDAY, Calendar.MONDAY,
        Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
        Calendar.FRIDAY, Calendar.SATURDAY };

    private int mYear;
    private int mMonth;

    private MonthDisplayHelper mMonthHelper;
    private FrameLayout mHeader;
    private TextView mMonthTitle;
    private TextView mArrowRight;
    private TextView mArrowLeft;

    /**
     * Indexed by row then column; the tiles are created once in the constructor and reused for
     * every month shown.
     */
    private TextView[][] mDayViews = new TextView[WEEKS_IN_MONTH][DAYS_IN_WEEK];

    /**
     * The outer key is the 0-based month, the inner key the day of month, and the value a tile
     * state. No year is stored, so a month's entries show in every year displayed. When this is
     * null, every tile gets the normal background.
     */
    private HashMap<Integer,HashMap<Integer,Integer>> mMonthDayState;

    private CalendarCallback mCallback = null;

    /**
     * Each of these four ints holds either a colour or a drawable resource id, depending on the
     * matching flag below; every colour setter clears its flag and every resource setter sets it.
     */
    private int mToday = Color.argb(0xff,0x7f,0x7f,0xdc);
    private int mHighlight =Color.GRAY;
    private int mDisabled =Color.DKGRAY;
    private int mNormal =Color.WHITE;
    private int mText =Color.BLACK;

    private boolean mUseTodayRes = false;
    private boolean mUseHighlightRes = false;
    private boolean mUseDisabledRes = false;
    private boolean mUseNormalRes = false;

    private boolean mShowCurrentDay = true;

    private int mStartOfWeek;

    /**
     * Shared by the root view, the header and the week rows: full width, with height fitted to the
     * content.
     */
    private final LinearLayout.LayoutParams ROW_PARAMS =
        new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

    public CalendarView(Context context) {
        // Defaults to January 1970, with the week starting on Sunday because Calendar.SUNDAY is 1.
        this(context, 1970, 0, 1);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 1970, 0, 1, null);
    }

    public CalendarView(Context context, int year, int month) {
        this(context, year, month, 1);
    }

    public CalendarView(Context context, int year, int month, int startOfWeek) {
        this(context, null, year, month, startOfWeek, null);
    }

    public CalendarView(Context context, int year, int month, int startOfWeek, HashMap<Integer,HashMap<Integer,Integer>> overlay) {
        this(context, null, year, month, startOfWeek, overlay);
    }

    /**
     * Instantiates a new calendar view.
     * @param context The parent context
     * @param attrs XML attributes, if applicable
     * @param year The starting year to display
     * @param month The starting month to display (0-based, clamped to 0..11)
     * @param startOfWeek The starting day of the week
     * @param overlay Map of month to a map of day to tile state
     */
    public CalendarView(Context context, AttributeSet attrs, int year, int month, int startOfWeek, HashMap<Integer,HashMap<Integer,Integer>> overlay) {
        super(context, attrs);
        // Months below 0 become 0 and months above 11 become 11 before the helper is built.
        if(month < 0)
            month = 0;
        else if(month > 11)
            month = 11;
        mYear = year;
        mMonth = month;
        mStartOfWeek = startOfWeek;
        mMonthDayState = overlay;
        // MonthDisplayHelper takes the week start as a Calendar day constant, which is why
        // startOfWeek uses the same 1..7 values that index DAYS.
        mMonthHelper = new MonthDisplayHelper(mYear, mMonth, mStartOfWeek);
        // Scales dp sizes to pixels; for example, on a screen with density 2.0, the 40 dp arrows
        // become 80 pixels square.
        float mDensity = context.getResources().getDisplayMetrics().density;

        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.DKGRAY);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Only the left and bottom padding scale with density, while the top and right padding
        // stay at a raw 10 pixels.
        setPadding((int)(5 * mDensity) , 10, 10, (int)(5 * mDensity));
        setLayoutParams(ROW_PARAMS);

        /* Header with month title and arrow buttons. */
        mHeader = new FrameLayout(context);
        mHeader.setLayoutParams(ROW_PARAMS);
        mHeader.setBackgroundColor(Color.rgb(180, 0, 0));

        FrameLayout.LayoutParams arrowLeft = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        arrowLeft.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        arrowLeft.leftMargin = (int)(5 *mDensity);
        arrowLeft.topMargin = (int)(5 *mDensity);

        mArrowLeft = new TextView(context);
        mArrowLeft.setText("<");
        // TextView.setTextSize takes scaled units, so the size is not multiplied by density.
        mArrowLeft.setTextSize(16);
        mArrowLeft.setWidth((int)(40 * mDensity));
        mArrowLeft.setHeight((int)(40 * mDensity));
        mArrowLeft.setClickable(true);
        mArrowLeft.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Going back from month 0 moves to month 11 of the previous year.
                if (mMonth - 1 < 0) {
                    // setYear clamps to 1970, so pressing back from January 1970 ends on December
                    // 1970 rather than an earlier year.
                    setYear(mYear - 1);
                    setMonth(11);
                } else {
                    setMonth(mMonth - 1);
                }
            }
        });
        mHeader.addView(mArrowLeft, arrowLeft);



        FrameLayout.LayoutParams title = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        title.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        mMonthTitle = new TextView(context);
        mMonthTitle.setTextSize((float)14.6666);
        mMonthTitle.setTextColor(Color.WHITE);
        // The title is the long month name followed by the year; setMonth and setYear rebuild it
        // in the same format.
        mMonthTitle.setText(DateUtils.getMonthString(mMonth, DateUtils.LENGTH_LONG) + " " + mYear);
        mHeader.addView(mMonthTitle, title);

        FrameLayout.LayoutParams arrowRight = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        arrowRight.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        arrowRight.rightMargin = (int)(5 *mDensity);
        arrowRight.topMargin = (int)(5 *mDensity);

        mArrowRight = new TextView(context);
        mArrowRight.setClickable(true);

        mArrowRight.setText(">");
        mArrowRight.setWidth((int)(40 * mDensity));
        mArrowRight.setHeight((int)(40 * mDensity));
        mArrowRight.setTextSize(16);
        mArrowRight.setGravity(Gravity.RIGHT);

        mArrowRight.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Going forward from month 11 moves to month 0 of the next year.
                if (mMonth + 1 >= 12) {
                    // setYear runs while mMonth is still 11, so the grid is first built for
                    // December of the new year, and then setMonth(0) rebuilds it for January.
                    setYear(mYear + 1);
                    setMonth(0);
                } else {
                    setMonth(mMonth + 1);
                }
            }
        });
        mHeader.addView(mArrowRight, arrowRight);
        addView(mHeader);

        /* Days of the week GUI */
        LinearLayout daysOfWeekView = new LinearLayout(context);
        daysOfWeekView.setBackgroundColor(Color.WHITE);

        // For example, with a startOfWeek of 2 the value of start begins at 1, so the headers run
        // Mon through Sat, then start reaches 7 and wraps to 0, and the last column shows Sun.
        // This matches how MonthDisplayHelper lays out the columns.
        int start = mStartOfWeek - 1;
        for (int x = 0; x < DAYS_IN_WEEK; x++) {
            TextView dayOfWeekView = new TextView(context);
            dayOfWeekView.setText(DateUtils.getDayOfWeekString(DAYS[start],
                        DateUtils.LENGTH_SHORT));
            dayOfWeekView.setGravity(Gravity.CENTER);
            dayOfWeekView.setWidth((int)(45 * mDensity));
            daysOfWeekView.addView(dayOfWeekView);
            start++;
            if (start >= DAYS_IN_WEEK)
                start = 0;
        }
        addView(daysOfWeekView);

        /* Date tiles for each day of the month. */
        for (int x = 0; x < WEEKS_IN_MONTH; x++) {
            LinearLayout weekRow = new LinearLayout(context);
            weekRow.setLayoutParams(ROW_PARAMS);

            for (int y = 0; y < DAYS_IN_WEEK; y++) {
                mDayViews[x][y] = new TextView(context);
                mDayViews[x][y].setGravity(Gravity.CENTER);
                mDayViews[x][y].setWidth((int)(45 * mDensity));
                mDayViews[x][y].setHeight((int)(45 * mDensity));
                mDayViews[x][y].setTextSize((float)15.3333);
                weekRow.addView(mDayViews[x][y]);
            }
            addView(weekRow);
        }
        // Fills the freshly created tiles for the starting month; before this call they have no
        // text and no listener.
        setupGrid();
    }

    /**
     * Set the month (0-based, clamped to 0..11) and redraw the date tiles.
     *
     * @param month The new month.
     */
    public void setMonth(int month) {
        // Uses the same clamp as the constructor; the title is rebuilt with the current mYear, so
        // calling setYear and setMonth in either order leaves the title matching the grid.
        if (month < 0)
            mMonth = 0;
        else
            mMonth = month > 11? 11 : month;
        mMonthTitle.setText(DateUtils.getMonthString(mMonth, DateUtils.LENGTH_LONG) + " " + mYear);
        mMonthHelper = new MonthDisplayHelper(mYear, mMonth, mStartOfWeek);
        setupGrid();
    }

    /**
     * Set the year and redraw the date tiles.
     *
     * @param year The new year (clamped to 1970 at minimum).
     */
    public void setYear(int year) {
        // The title and the grid are rebuilt with the current month.
        mYear = year < 1970? 1970 : year;
        mMonthTitle.setText(DateUtils.getMonthString(mMonth, DateUtils.LENGTH_LONG) + " " + mYear);
        mMonthHelper = new MonthDisplayHelper(mYear, mMonth, mStartOfWeek);
        setupGrid();
    }

    /**
     * Update the date tiles based on overlay.
     */
    private void setupGrid() {
        // valid is false when the overlay is null or has no entry for this month; thisMonth then
        // stays null, and each later read of it is guarded by valid.
        boolean valid = mMonthDayState == null? false : mMonthDayState.containsKey(mMonth);
        HashMap<Integer,Integer> thisMonth = null;
        if(valid) {
            thisMonth = mMonthDayState.get(mMonth);
        }
        // Today's date is read from the device clock on every rebuild, so the today mark moves
        // once the date changes and the grid is built again.
        int tYear = Calendar.getInstance().get(Calendar.YEAR);
        int tMonth = Calendar.getInstance().get(Calendar.MONTH);
        int tDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        int day = 0;
        for (int y = 0; y < WEEKS_IN_MONTH; y++) {
            for (int x = 0; x < DAYS_IN_WEEK; x++) {
                // Cells before the first day or after the last day of the month fall outside the
                // month and are blanked in the else branch.
                if(mMonthHelper.isWithinCurrentMonth(y, x)) {
                    day = mMonthHelper.getDayAt(y, x);

                    mDayViews[y][x].setText(String.valueOf(day));
                    mDayViews[y][x].setTextColor(mText);
                    if(valid && thisMonth.containsKey(day))
                        switch(thisMonth.get(day)) {
                            case HIGHLIGHTED:
                                // When the flag is set, mHighlight holds a resource id that is
                                // loaded as a drawable; otherwise it is used directly as a colour.
                                if(mUseHighlightRes)
                                    mDayViews[y][x].setBackgroundDrawable(getContext().getResources().getDrawable(mHighlight));
                                else
                                    mDayViews[y][x].setBackgroundColor(mHighlight);
                                break;
                            case DISABLED:
                                if(mUseDisabledRes)
                                    mDayViews[y][x].setBackgroundDrawable(getContext().getResources().getDrawable(mDisabled));
                                else
                                    mDayViews[y][x].setBackgroundColor(mDisabled);
                                break;
                            default:
                                if(mUseNormalRes)
                                    mDayViews[y][x].setBackgroundDrawable(getContext().getResources().getDrawable(mNormal));
                                else
                                    mDayViews[y][x].setBackgroundColor(mNormal);
                                break;
                        }
                    else
                        if(mUseNormalRes)
                            mDayViews[y][x].setBackgroundResource(mNormal);
                        else
                            mDayViews[y][x].setBackgroundColor(mNormal);

                    // This check runs after the state background is set, so today's tile shows the
                    // today background even when the overlay marks it highlighted or disabled, but
                    // only when the displayed month and year match the device clock.
                    if(day == tDay && mMonth == tMonth && mYear == tYear && mShowCurrentDay)
                        if(mUseTodayRes)
                            mDayViews[y][x].setBackgroundResource(mToday);
                        else
                            mDayViews[y][x].setBackgroundColor(mToday);
                    // Only tiles inside the month listen for clicks, and they all report to this
                    // view's onClick.
                    mDayViews[y][x].setOnClickListener(this);
                } else {
                    // Blanking the text and removing the listener stops a cell that showed a day
                    // in the previous month from reporting clicks now.
                    mDayViews[y][x].setText("");
                    mDayViews[y][x].setTextColor(mText);
                    mDayViews[y][x].setBackgroundColor(Color.WHITE);
                    mDayViews[y][x].setOnClickListener(null);
                }
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch that reaches this layout itself, so touches not
        // handled by a tile or an arrow do not pass up to the parent views.
        return true;
    }

    public void changeOverlay(HashMap<Integer,HashMap<Integer,Integer>> overlay) {
        // The new overlay takes effect at once, because the grid is rebuilt here.
        mMonthDayState = overlay;
        setupGrid();
    }

    public void setShowCurrentDay(boolean show) {
        mShowCurrentDay = show;
        setupGrid();
    }

    public void setTodayColor(int color) {
        // Only stores the value; the new today background appears the next time setupGrid runs,
        // such as after a month change.
        mUseTodayRes = false;
        mToday = color;
    }

    public void setTodayResource(int resid) {
        mUseTodayRes = true;
        mToday = resid;
    }

    public void setCalendarTextColor(int color) {
        // Applied to every tile, inside and outside the month, on the rebuild that follows.
        mText = color;
        setupGrid();
    }

    public void setArrowColor(int color) {
        // Affects only the two arrow glyphs, not the month title, whose colour stays white.
        mArrowRight.setTextColor(color);
        mArrowLeft.setTextColor(color);
        invalidate();
    }

    public void setHeaderColor(int color) {
        mHeader.setBackgroundColor(color);
        invalidate();
    }

    public void setHeaderResource(int resid) {
        mHeader.setBackgroundResource(resid);
        invalidate();
    }

    public void setHighlightColor(int color) {
        mUseHighlightRes = false;
        mHighlight = color;
        setupGrid();
    }

    public void setHighlightResource(int resid) {
        mUseHighlightRes = true;
        mHighlight = resid;
        setupGrid();

    }

    public void setDisabledColor(int color) {
        mUseDisabledRes = false;
        mDisabled = color;
        setupGrid();
    }

    public void setDisabledResource(int resid) {
        mUseDisabledRes = true;
        mDisabled = resid;
        setupGrid();

    }

    public void setNormalColor(int color) {
        mUseNormalRes = false;
        mNormal = color;
        setupGrid();
    }

    public void setNormalResource(int resid) {
        mUseNormalRes = true;
        mNormal = resid;
        setupGrid();
    }

    public void setCalendarCallback(CalendarCallback callback) {
        // Passing null stops date reports, because onClick checks for a callback before calling
        // it.
        mCallback = callback;
    }

    public void onClick(View view) {
        // The cast holds because only the day tiles register this view as their click listener;
        // the arrows use their own listeners.
        TextView date = (TextView)view;
        int day = 0;
        try {
            // Cells outside the month show an empty string, which fails to parse and leaves day at
            // 0, so no callback is made for them.
            day = Integer.parseInt(date.getText().toString());
        } catch(NumberFormatException e) {
            //Day of another month
        }
        if(mCallback != null && day > 0)
            mCallback.onDateClicked(new GregorianCalendar(mYear, mMonth, day));
    }
}
