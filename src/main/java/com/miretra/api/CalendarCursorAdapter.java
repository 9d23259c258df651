package com.miretra.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class CalendarCursorAdapter extends CursorAdapter implements SectionIndexer {

	private static final int TYPE_NORMAL = 0;
    private static final int TYPE_HEADER = 1;

    private static final int TYPE_COUNT = 2;
	private DateIndexer indexer;
	private long mFrom = 0;
	private long mTo = 0;
	private Map<Integer, Integer> sectionToPosition;
    private Map<Integer, Integer> sectionToOffset;
    private int[] usedSectionNumbers;
    private static int listHeaderColor;
    private static int listHeaderTextColor;
	private Context mContext;
	private ContentValues mParams;
	private LayoutInflater mInflater;
	private int mLayoutId;
	private int mTitleIdx;
	private int mNidIdx;
	
	public CalendarCursorAdapter(Context context, Cursor c, int mainLayoutId, long from, long to, ContentValues params){
		super(context,c);
		FQUtils.logEvent(Log.WARN, "CalendarCursorAdapter", "CalendarCursorAdapter", "Enter");
		this.mContext = context;
		this.mFrom = from;
		this.mTo = to;
		this.mParams = params;
		
		this.indexer = new DateIndexer(c, c.getColumnIndex(params.getAsString("dateIndexerCol")),from,to); 
		
        // A TreeMap keeps sections in ascending order. The offsets and usedSectionNumbers depend
        // on that order, and so do the linear searches in getPositionForSection and
        // getSectionForPosition.
        this.sectionToPosition = new TreeMap<Integer, Integer>();
        this.sectionToOffset = new HashMap<Integer, Integer>();

        // Calculates a map between sections numbers and adapter positions for
        // those sections
        int count = super.getCount();
        // Walking backwards means the lowest row of each section is written last. Each section
        // therefore maps to the cursor position of its first row.
        for (int i = count - 1; i >= 0; i--) {
            this.sectionToPosition.put(this.indexer.getSectionForPosition(i), i);
        }

        int offset = 0; // Offset of the section in adapter
        int i = 0;
        this.usedSectionNumbers = new int[this.sectionToPosition.keySet().size()];
        for (Integer section : this.sectionToPosition.keySet()) {
            // For each section add an entry to our indexer
            this.sectionToOffset.put(section, offset);
            this.usedSectionNumbers[i] = section;
            offset++; // add one for the header
            i++;
        }

        // Each header shifts its section down by the number of headers before it. For example,
        // take sections 3 (rows 0–1) and 5 (rows 2–4). The first rows {3:0, 5:2} become adapter
        // positions {3:0, 5:3}. That gives a header at 0, rows at 1–2, a header at 3, and rows at
        // 4–6.
        for (Integer section : this.sectionToPosition.keySet()) {
            // now that we know the offsets of each section, compute the actual
            // backend to adapter map
            this.sectionToPosition.put(section, this.sectionToPosition.get(section) + this.sectionToOffset.get(section));
        }
        
        this.mNidIdx = c.getColumnIndex("_id");
        this.mTitleIdx = c.getColumnIndex("TITLE");        
        
        this.mLayoutId = mainLayoutId;
        this.mInflater = LayoutInflater.from(context);
        
		FQUtils.logEvent(Log.WARN, "CalendarCursorAdapter", "CalendarCursorAdapter", "Exit");
		
		// These are static, so the most recently constructed adapter sets the header colours for
		// all instances.
		if(Globals.getGlobalString("APP_GLOBALS","LIST_HEADING_RGB") != null)
			listHeaderColor = Color.parseColor(Globals.getGlobalString("APP_GLOBALS","LIST_HEADING_RGB"));
		else
			listHeaderColor = 0;
		if(Globals.getGlobalString("APP_GLOBALS","LIST_HEADING_TEXT_RGB") != null)
			listHeaderTextColor = Color.parseColor(Globals.getGlobalString("APP_GLOBALS","LIST_HEADING_TEXT_RGB"));
		else
			listHeaderTextColor = 0;
	}

	public void bindView(View view, Context context, Cursor c) {  
		ImageView cell1 = (ImageView) view.findViewById(R.id.cell1);
		TextView cell2 = (TextView) view.findViewById(R.id.cell2);
		ImageView cell3 = (ImageView) view.findViewById(R.id.cell3);
		TextView cell4 = (TextView) view.findViewById(R.id.cell4);
		TextView cell5 = (TextView) view.findViewById(R.id.cell5);
		TextView cell6 = (TextView) view.findViewById(R.id.cell6);
		
		FQUtils.logEvent(Log.WARN, "CalendarCursorAdapter", "bindView", "Enter");
		if (cell1 != null){
			int nid = c.getInt(this.mNidIdx);
			boolean set = false;
			view.setTag("VIEWGROUP"+nid);
    		
		    // Favourite
		    if (this.mParams.containsKey("cell1Col")){
		    	int fid = c.getInt(c.getColumnIndex(this.mParams.getAsString("cell1Col")));	
		    	int calId = c.getInt(c.getColumnIndex(this.mParams.getAsString("cell1CalId")));
		    	if (fid > 0){
		    		set = true;
		    		// Favourites are tagged "fid:calId". Other rows are tagged with the negated
		    		// row id and a calendar id of 0, so the sign tells the two apart.
		    		String nodeTag = fid+":"+calId;
		    		cell1.setImageResource(R.drawable.star_yellow);
		    		cell1.setTag(nodeTag);
		    		cell3.setTag(nodeTag);
		    		view.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.gradient_titlebar_bg));
		    	} else {
		    		String nodeTag = nid*-1+":"+0;
		    		cell1.setImageResource(R.drawable.star_white);
		    		cell1.setTag(nodeTag);
		    		cell3.setTag(nodeTag);
		    		set = false;
		    		view.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.gradient_listview_bg));
		    	}
		    }

		    // Main Text
		    if (this.mParams.containsKey("cell2Col")){
		    	cell2.setText(c.getString(c.getColumnIndex(this.mParams.getAsString("cell2Col"))));
		    	if(set)
		    		cell2.setTextColor(Color.WHITE);
		    	else
		    		cell2.setTextColor(Color.BLACK);
		    }
		   
		    // Address
		    if (this.mParams.containsKey("cell4Col")){
		    	cell4.setText(c.getString(c.getColumnIndex(this.mParams.getAsString("cell4Col"))));
		    	if(set)
		    		cell4.setTextColor(Color.WHITE);
		    	else
		    		cell4.setTextColor(Color.BLACK);
		    }

		    // Date
		    if (this.mParams.containsKey("cell5Col")){
		    	SimpleDateFormat sdf = new SimpleDateFormat(mContext.getString(R.string.date_format));
		    	SimpleDateFormat stf = new SimpleDateFormat(mContext.getString(R.string.time_format));
		    	String cell5Tag = "";
		    	Date startDate = null;
		    	Date endDate = null;
		    	
		    	String startString = c.getString(c.getColumnIndex("START"));
		    	String endString = c.getString(c.getColumnIndex("END"));
		    	
		    	boolean fullDay = false;
		    	
		    	int fullDayInt = c.getInt(c.getColumnIndex("FULL_DAY"));
		    	
		    	if (fullDayInt == 1){
		    		fullDay = true;
		    	}
		
		    	try {		    	
			    	if (!fullDay){
			    		if (startString != null)
			    			startDate = Constants.QUERY_DATETIME_FORMAT.parse(startString);
			    		if (endString != null)
			    			endDate = Constants.QUERY_DATETIME_FORMAT.parse(endString);
			    		// With only a start time, the text reads "Starts: <time>". With neither
			    		// time, it is left empty.
			    		if ("START_END".equals(this.mParams.getAsString("cell5Col"))){	    		
				    		String dString = "";
				    		
				    		if (startDate != null){
				    			dString += stf.format(startDate);
				    		}
				    		
				    		if (endDate != null){
				    			dString += " - " + stf.format(endDate);
				    		} else {
				    			if (dString.length() > 0){
					    			dString = "Starts: "+dString;
				    			}
				    		}
				    		
				    		cell5.setText(dString);
			    		} else if ("START_ONLY".equals(this.mParams.getAsString("cell5Col"))){
		    				cell5.setText(startDate != null ? sdf.format(startDate) : "");
			    		}
			    	} else {
			    		cell5.setText(mContext.getString(R.string.all_day_event));
			    	}	    	
			    	if(set)
			    		cell5.setTextColor(Color.WHITE);
			    	else
			    		cell5.setTextColor(Color.BLACK);
		    	
			    	// The tag is "startMillis:endMillis". A missing end is written as 0. Full-day
			    	// events never parse their dates, so their tag is just "0".
			    	if (startDate != null){
			    		cell5Tag += startDate.getTime()+":";
			    	}
			    	
			    	if (endDate != null){
			    		cell5Tag += endDate.getTime();
			    	} else {
			    		cell5Tag += "0";
			    	}
			    	
			    	//Save the milliseconds of the start and end of this event.
			    	cell5.setTag(cell5Tag);
		    	} catch (ParseException e) {
					e.printStackTrace();
					cell5.setText("");
					cell5.setTag("0");
				}
		    }
		    if (this.mParams.containsKey("cell6Col")){
		    	String cell6Text;
		    	
		    	cell6Text = c.getString(c.getColumnIndex(this.mParams.getAsString("cell6Col")));
		    	// The field is shown only when there is text. Empty values hide it.
		    	if (cell6Text != null && cell6Text.length() > 0){
		    		cell6.setText(cell6Text);
		    		cell6.setVisibility(View.VISIBLE);
		    		if(set)
		    			cell6.setTextColor(Color.WHITE);
		    		else
		    			cell6.setTextColor(Color.BLACK);
		    	} else {
		    		cell6.setVisibility(View.GONE);
		    	}
		    }			
		}	
	}
	
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return this.mInflater.inflate(this.mLayoutId, null);
	}	
	
    /**
     * Adds section headers to the underlying mapping from sections to positions
     * (which doesn't contain section headers)
     */
	@Override
	public int getCount() {
	    // One extra row per used section holds its header. In the example, 5 cursor rows plus 2
	    // headers give 7. An empty cursor gives 0 and no headers.
	    return super.getCount() != 0 ? super.getCount() + this.usedSectionNumbers.length : 0;
	}
	
	@Override
    public Object getItem(int position) {
        int itemType = getItemViewType(position);
        // Subtracts the headers before this section and the section's own header. In the example,
        // position 4 in section 5 becomes 4 − 1 − 1 = cursor row 2.
        return itemType == TYPE_NORMAL ? super.getItem(position - this.sectionToOffset.get(getSectionForPosition(position)) - 1) : null;
    }
	
    @Override
    public int getPositionForSection(int sectionIndex) {
        int count;
        if (!this.sectionToOffset.containsKey(sectionIndex)) {
            int i = 0;
            int maxLength = this.usedSectionNumbers.length;
            // Find the closest section for which pos are available, again this
            // assumes that section numbers are ordered
            while (i < maxLength && sectionIndex > this.usedSectionNumbers[i]) {
                i++;
            }
            if (i == maxLength) {
                // We went past the max section number, return the size of the
                // list
                count = getCount();
            } else {
                sectionIndex = this.usedSectionNumbers[i];
                count = this.indexer.getPositionForSection(sectionIndex) + this.sectionToOffset.get(sectionIndex);
            }
        } else {
            count = this.indexer.getPositionForSection(sectionIndex) + this.sectionToOffset.get(sectionIndex);
        }
        return count;
    }
	
    @Override
    public int getSectionForPosition(int position) {
        // Worst case linear search through all the sections.
        // Hopefully won't happen often.
        int i = 0;
        int maxLength = this.usedSectionNumbers.length;
        // Find the closest section for which backend pos are available, we use
        // a linear search assuming that
        // section numbers are ordered
        while (i < maxLength && position >= this.sectionToPosition.get(this.usedSectionNumbers[i])) {
            // At each iteration, we make sure that we are not past the adapter
            // position corresponding to the given
            // section
            i++;
        }
        return this.usedSectionNumbers[i - 1];
    }

	@Override
	public Object[] getSections() {
		return this.indexer.getSections();
	}

	public Object[] getSectionsData() {
		return this.indexer.getSectionsData();
	}
	
    @Override
    public int getItemViewType(int position) {
        // A position is a header exactly when it equals the adapter position of its own section.
        return position == getPositionForSection(getSectionForPosition(position)) ? TYPE_HEADER : TYPE_NORMAL;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if (getItemViewType(position) == TYPE_HEADER) {
            v = convertView;
            if (convertView == null) {
                v = this.mInflater.inflate(R.layout.list_header, parent, false);
            }
            // Parsed opaque colours have the high bit set, so they are negative. A value of 0
            // means no colour was configured, and the layout default stays.
            if(listHeaderColor < 0){
            	v.setBackgroundColor(listHeaderColor);
            }
            TextView tv = (TextView) v.findViewById(R.id.header_text);
            tv.setText((String) getSections()[getSectionForPosition(position)]);
            if(listHeaderTextColor < 0){
            	tv.setTextColor(listHeaderTextColor);
            }
        } else 
        { //Not header
            // Same mapping from adapter position to cursor row as in getItem.
            v = super.getView(position - this.sectionToOffset.get(getSectionForPosition(position)) - 1, convertView, parent);
        }
        return v;
    }
    
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_HEADER;
    }
    
    @Override
    public void changeCursor(Cursor cursor) {
    	super.changeCursor(cursor);
    	
    	// Rebuilds every section map for the new cursor, using the original date range and
    	// parameters, the same way as the constructor. A null cursor leaves no rows, so the
    	// maps come out empty and the indexer of the date range stays.
    	if (cursor != null)
    		this.indexer = new DateIndexer(cursor, cursor.getColumnIndex(this.mParams.getAsString("dateIndexerCol")), this.mFrom, this.mTo);
    	
        this.sectionToPosition = new TreeMap<Integer, Integer>();
        this.sectionToOffset = new HashMap<Integer, Integer>();

        // Calculates a map between sections numbers and adapter positions for
        // those sections
        int count = super.getCount();
        for (int i = count - 1; i >= 0; i--) {
            this.sectionToPosition.put(this.indexer.getSectionForPosition(i), i);
        }

        int offset = 0; // Offset of the section in adapter
        int i = 0;
        this.usedSectionNumbers = new int[this.sectionToPosition.keySet().size()];
        for (Integer section : this.sectionToPosition.keySet()) {
            // For each section add an entry to our indexer
            this.sectionToOffset.put(section, offset);
            this.usedSectionNumbers[i] = section;
            offset++; // add one for the header
            i++;
        }

        for (Integer section : this.sectionToPosition.keySet()) {
            // now that we know the offsets of each section, compute the actual
            // backend to adapter map
            this.sectionToPosition.put(section, this.sectionToPosition.get(section) + this.sectionToOffset.get(section));
        }
    }
}
