/*
 * Shows a "more" screen: onCreate and onDestroy log view and end stat events, and init sets the
 * layout, starts two async queries with this activity as their callback, and sets up the header.
 * Each query result comes back through doAsyncCRUDCallback, which either fills the festival header
 * or binds the list rows to the cursor. A row tap reads that row's columns from the adapter's
 * cursor and opens a web view activity with them as extras. init must run before any result
 * arrives, because the list callback and row taps use the list view that init stores.
 */
package com.miretra.api.components;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.api.R;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUD.CRUD_ACTION;
import com.miretra.async.AsyncCRUD.QUERY_ID;
import com.miretra.async.AsyncCRUDCallback;

public class MoreActivity extends ListActivity implements AsyncCRUDCallback {
	
	/**
	 * The application-wide context from Globals, handed to each AsyncCRUD.
	 */
	private Context appContext;
	/**
	 * Assigned only in init; the GET_MORE_INFO callback and onListItemClick read it.
	 */
	private ListView mMoreList;
	
	@Override
	public void onCreate(Bundle instance) {
		super.onCreate(instance);
		// Globals is given the application context first so that the next line can read it back.
		Globals.checkAppContext(getApplicationContext());
		appContext = Globals.getAppContext();
		
		// Write to Stats
		FQUtils.writeToStats("view", "mobile", "more");
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        
        // Write to Stats
		FQUtils.writeToStats("end", "mobile", "more");
    }
    
    public void init() {
    	setContentView(R.layout.more_layout);
        
        // Wire up ListViews and initialize widgets, if applicable
        mMoreList = getListView();
        
        // GET INFO
        ContentValues cvDB = new ContentValues();
        
        // The first query is built with an empty ContentValues; the same object then receives "id"
        // before it is passed to the festival query.
        AsyncCRUD getMoreInfo = new AsyncCRUD(
        		appContext,
        		this,
        		CRUD_ACTION.QUERY,
        		QUERY_ID.GET_MORE_INFO,
        		cvDB
        );
        getMoreInfo.run();
        
        // GET FESTIVAL INFO
        cvDB.put("id", Globals.getGlobalInt("APP_GLOBALS", "APP_ID"));
        
        AsyncCRUD getFestival = new AsyncCRUD(
        		appContext,
        		this,
        		CRUD_ACTION.QUERY,
        		QUERY_ID.GET_FESTIVAL_INFO,
        		cvDB
        );
        getFestival.run();           
        
        TextView tvTitle = (TextView)findViewById(R.id.title);
        ImageView ivIcon = (ImageView)findViewById(R.id.title_icon);
		tvTitle.setText(R.string.more_title);
		ivIcon.setVisibility(View.GONE);
		

		ImageView miretra = (ImageView)findViewById(R.id.lower_banner_image);
		miretra.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Open the banner link in a browser
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse("http://www.appvendor.example/mobile-app/myeventapps"));
				startActivity(browserIntent);
			}
		});
		// The banner is hidden right after its listener is set, so the link opens only if the view
		// is later made visible.
		miretra.setVisibility(View.GONE);
    }

	
	@Override
	public void doAsyncCRUDCallback(QUERY_ID queryId, Cursor qryResult, ContentValues cv) {
		
		// Safety net
		if (qryResult == null)
			return;
		
		// Move to first position
		qryResult.moveToFirst();
		
		// Determine which query this result is from and populate the appropriate table
		switch (queryId) {
			
			// Only the first row is read; with no row the header keeps its layout defaults. The
			// cursor is read at once, so it is closed here.
			case GET_FESTIVAL_INFO:
				if (qryResult.getCount() > 0) {
					TextView festTitle = (TextView)findViewById(R.id.fest_title);
					festTitle.setText(qryResult.getString(qryResult.getColumnIndex("FEST_NAME")));
					TextView festDescription = (TextView)findViewById(R.id.fest_desc);
					festDescription.setText(qryResult.getString(qryResult.getColumnIndex("FEST_DESC")));
				}
				qryResult.close();
				break;
			case GET_MORE_INFO:
				// Unlike the festival cursor, this one stays open as the adapter's data, so the
				// activity manages its lifecycle instead of closing it here.
				startManagingCursor(qryResult);
		        
		        // The two arrays pair by index: TITLE goes into cell1 of each row.
		        // SimpleCursorAdapter also needs an "_id" column in the cursor.
		        String[] fromCol = new String[] { "TITLE" };
		        int[] toCell = new int[] { R.id.cell1 };
		        
		        SimpleCursorAdapter moreAdapter = new SimpleCursorAdapter(
		        		this, R.layout.more_list_row, qryResult, fromCol, toCell);
				
		        mMoreList.setAdapter(moreAdapter);	
				break;
		}
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) 
    {
		super.onListItemClick(l, v, position, id);
		
		// Get item
		Cursor c = (Cursor)mMoreList.getAdapter().getItem(position);
		
		// Set variables
		int moreId      = c.getInt(c.getColumnIndex("MORE_ID"));
		String title    = c.getString(c.getColumnIndex("TITLE"));
		String type     = c.getString(c.getColumnIndex("TYPE"));
		String desc     = c.getString(c.getColumnIndex("DESCRIPTION"));
		String url      = c.getString(c.getColumnIndex("MORE_URL"));
		
		Intent i = new Intent();
		// The package part comes from the running app, while the class name is built from a global
		// package string plus ".AppWebView".
		i.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".AppWebView");
		i.putExtra("TITLE", title);
		i.putExtra("TYPE", type);
		i.putExtra("HTML", desc);
		i.putExtra("URL", url);
		// The background and context are fixed; only SUBCONTEXT varies, holding the row's MORE_ID
		// as text, for example "7".
		i.putExtra("BG_COLOR", "#ffffff");
        i.putExtra("CONTEXT", "info");
        i.putExtra("SUBCONTEXT", String.valueOf(moreId));
		startActivity(i);
    }
	
    
}
