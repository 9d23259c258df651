/*
 * Shows a list of sponsors read from the database and opens a details screen for the tapped one.
 * init(params) must be called with the button bundle. It reads an optional sponsor level from the
 * BUTTON_CONFIG JSON, starts an AsyncCRUD query, and sets the title text and icon. The query
 * result arrives in doAsyncCRUDCallback, which binds each row's TITLE column to the list. A row
 * click reads that row's columns from the cursor behind the adapter and forwards them, with the
 * button text and icon kept in mParams, to the details activity. The banner view starts in onStart
 * and stops in onStop, and view and end stats are written on create and destroy.
 */
package com.miretra.api.components;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.miretra.api.BannerImageView;
import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.api.R;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUDCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class SponsorsActivity extends ListActivity implements AsyncCRUDCallback {

	private Context appContext;
	private Bundle mParams;
	private ListView mSponsorList;
	private BannerImageView bannerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 

		//check if appContext is valid, otherwise assign it
		Globals.checkAppContext(getApplicationContext());
		// Used as the context for the sponsor query started in init.
		appContext = Globals.getAppContext();

		setContentView(R.layout.sponsors_layout);
		// Kept so the query callback and the click handler reach the same list.
		mSponsorList  = getListView();

		// Banner image
		bannerView = new BannerImageView(this);
		FrameLayout bannerLayout = (FrameLayout)findViewById(R.id.lower_banner_layout);
		bannerLayout.addView(bannerView);

		FQUtils.writeToStats("view", "mobile", "sponsors");
	}//end onCreate

	@Override
	public void onStart() {
		super.onStart();
		// Start updating images
		bannerView.startBanners();
	}//end onStart

	@Override
	public void onStop() {
		super.onStop();
		// Stop updating images
		bannerView.stopBanners();
	}//end onStop

	@Override
	public void onDestroy() {
		super.onDestroy();
		FQUtils.writeToStats("end", "mobile", "sponsors");
	}//end onDestroy

	public void init(Bundle params) {
		// Kept so onListItemClick can forward BUTTON_TEXT and BUTTON_ICON_BITMAP to the details
		// screen.
		mParams = params;
		String sponsorType = null;

		// With null params nothing runs: no query and no title, so the list stays empty.
		if(params != null) {
			if(params.containsKey("BUTTON_CONFIG")) {
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(params.getString("BUTTON_CONFIG"));
					// A malformed config or one without levelId leaves sponsorType null, and the
					// query then runs unfiltered.
					sponsorType = jsonObj.getString("levelId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			//get the list of sponsors from the DB
			ContentValues cvDB = new ContentValues();

			// Only a non-empty level is added, so {"levelId":"gold"} gives sponsorLevel=gold while
			// a missing level leaves the ContentValues empty.
			if(!FQUtils.isStringEmpty(sponsorType))
				cvDB.put("sponsorLevel", sponsorType);
			AsyncCRUD getSponsors = new AsyncCRUD(appContext, 
					this, 
					AsyncCRUD.CRUD_ACTION.QUERY, 
					AsyncCRUD.QUERY_ID.GET_SPONSORS,
					cvDB);
			// Results come back through doAsyncCRUDCallback tagged GET_SPONSORS.
			getSponsors.run();

			if(params.containsKey("BUTTON_TEXT")) {
				TextView tvTitle = (TextView)findViewById(R.id.title);
				tvTitle.setText(params.getString("BUTTON_TEXT"));
			}
			if(params.containsKey("BUTTON_ICON_BITMAP")) {
				ImageView ivIcon = (ImageView)findViewById(R.id.title_icon);
				ivIcon.setImageBitmap((Bitmap)params.get("BUTTON_ICON_BITMAP"));
			}
		}//end if params != null
	}//end init

	@Override
	public void doAsyncCRUDCallback(AsyncCRUD.QUERY_ID id,
			Cursor qryResult, ContentValues cv) {
		// A null cursor leaves the list without an adapter.
		if (qryResult != null) {
			qryResult.moveToFirst();

			switch (id) {
			case GET_SPONSORS:
				FQUtils.logEvent(Log.INFO, 
						"SponsorsActivity",
						"doAsyncCRUDCallback",
						"GET_SPONSORS");
				// Ties the cursor's lifecycle to this activity, so the activity manages it from
				// here on.
				startManagingCursor(qryResult);

				//create adapter
				String[] fromCol = {"TITLE"};
				// fromCol and toCell are parallel arrays: the TITLE column fills the cell1 view of
				// each sponsor_list_row.
				int[] toCell = {R.id.cell1};
				SimpleCursorAdapter sponsorAdapter =
					new SimpleCursorAdapter(
							this, 
							R.layout.sponsor_list_row, 
							qryResult, 
							fromCol, 
							toCell);

				mSponsorList.setAdapter(sponsorAdapter);
				break;
			default:
				break;
			}//end switch
		}//end if qryResult != null
	}//end doAsyncCRUDCallback

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		ListAdapter adapter  = mSponsorList.getAdapter();
		// A SimpleCursorAdapter returns its cursor positioned at the clicked row, so the column
		// reads below come from that row.
		Cursor c = (Cursor)adapter.getItem(position);
		int sponsorId = c.getInt(c.getColumnIndex("SPONSOR_ID"));
		String title = c.getString(c.getColumnIndex("TITLE"));
		String desc = c.getString(c.getColumnIndex("DESC"));
		String logo = c.getString(c.getColumnIndex("LOGO"));
		String url = c.getString(c.getColumnIndex("URL"));
		Intent i = new Intent();
		// The target class is the PACKAGE_NAME global plus ".SponsorDetails", resolved inside this
		// app's package.
		i.setClassName(getPackageName(), 
				Globals.getGlobalString(
						"APP_GLOBALS",
						"PACKAGE_NAME")
						+".SponsorDetails");
		i.putExtra("ID", sponsorId);
		i.putExtra("TITLE", title);
		i.putExtra("LOGO", logo);
		i.putExtra("URL", url);
		i.putExtra("TYPE", mParams.getString("BUTTON_TEXT"));
		i.putExtra("ICON", (Bitmap)mParams.get("BUTTON_ICON_BITMAP"));
		startActivity(i);
	}//end onListItemClick

}//end class
