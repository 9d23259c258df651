/*
 * Lets the user pick one child app from a spinner and returns its id to the caller. init(Bundle)
 * must supply the parameters before onStart, which reads a JSON array of children from
 * CHILD_JSON_ARRAY. Through displayChildrenList, each entry with a positive id and a localized
 * object becomes an Event plus a spinner title. Selecting a title maps it back to an Event id in
 * mChildId, and the continue button's confirmation dialog sets that id as the result and finishes
 * the activity. Distance to each child's average place position can preselect the closest child,
 * but only once a location is known.
 */
package com.miretra.api.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.miretra.api.Event;
import com.miretra.api.EventArrayAdapter;
import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.api.R;
import com.miretra.widgets.sectionedlist.SectionListAdapter;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSelectActivity extends Activity implements AdapterView.OnItemSelectedListener {
	/**
	 * Static, so every instance of this activity shares the same value.
	 */
	private static Context appContext;
	private String childJsonArr;

	/**
	 * Parsed children in JSON order, while mSpinnerList holds the same titles sorted, so spinner
	 * positions are matched back to events by title rather than by index.
	 */
	private ArrayList<Event> mEventList;
	private ArrayList<String> mSpinnerList;
	private EventArrayAdapter mChildAdapter;
	private Spinner mSpinner;
	private Bundle mParams;
	/**
	 * Id of the selected child; 0 means none has been chosen, and the confirmation dialog then
	 * closes without returning anything.
	 */
	private int mChildId;
	
	private LocationManager locationManager;
	/**
	 * Stays null unless a location update arrives, and while it is null no closest child is
	 * computed.
	 */
	private Location mLocation;
	
	private SectionListAdapter sectionAdapter;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.app_select);
        

        appContext = Globals.getAppContext();
        // When Globals has no context yet, this activity stands in for it, for example when
        // reading the saved locale preference.
        if(appContext == null)
        	appContext = this;
        
        mEventList = new ArrayList<Event>();
        
        mSpinnerList = new ArrayList<String>();
        
        mSpinner = (Spinner) findViewById(R.id.app_select_list);
        mSpinner.setVisibility(View.VISIBLE);
        mSpinner.setOnItemSelectedListener(this);
		
		Button appContinue = (Button) findViewById(R.id.app_continue_btn);
		appContinue.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				final Context dialogContext = v.getContext();
				AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
				builder.setMessage(dialogContext.getString(R.string.app_select_msg));
				builder.setCancelable(false);
				builder.setPositiveButton(dialogContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent i = new Intent();
						i.setClassName(AppSelectActivity.this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".Splash");
						
						// A positive id is sent back under CHILD_APP_ID with RESULT_OK, to the
						// parent activity when this one is embedded in one and otherwise as this
						// activity's own result, and the activity is then finished.
						if(mChildId > 0) {
							i.putExtra("CHILD_APP_ID", mChildId);
							
							if(AppSelectActivity.this.getParent() == null)
								AppSelectActivity.this.setResult(Activity.RESULT_OK, i);
							else
								AppSelectActivity.this.getParent().setResult(Activity.RESULT_OK, i);
							
							((Activity)dialogContext).finish();
						}
					}
				});
				
				AlertDialog alert = builder.create();
				
				alert.show();
			}
		});
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mLocation = null;
		
		mChildId = 0;
	}

	@Override
	public void onStart() {
		super.onStart();
		FQUtils.logEvent(Log.DEBUG, "AppSelectActivity", "onStart", "Enter");

		// mParams must have been set by init(Bundle) before the activity starts; without the key,
		// childJsonArr keeps any value from a previous start.
		if(mParams.containsKey("CHILD_JSON_ARRAY"))
			childJsonArr = mParams.getString("CHILD_JSON_ARRAY");
		
		// Nothing is listed when the array string is null or empty.
		if(!FQUtils.isStringEmpty(childJsonArr)) {
	        Criteria criteria = new Criteria();
	        // The best enabled provider for coarse accuracy is looked up, and here it is only
	        // logged.
	        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
	        String provider = locationManager.getBestProvider(criteria, true);
	        FQUtils.logEvent(Log.DEBUG, "AppSelectActivity", "onCreate", "provider: " + provider);
	        
	        // The location provider is turned off, so the list is shown directly
	        provider = "";
	        
	        if(FQUtils.isStringEmpty(provider)) {
	        	displayChildrenList();
	        }
	        else {
		        // The listener stores the first fix, removes itself so only one update is used,
		        // and then builds the list with distances.
		        locationManager.requestLocationUpdates(provider, 0, 0, new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						mLocation = location;
		    			locationManager.removeUpdates(this);
						
						displayChildrenList();
					}
		
					@Override
					public void onProviderDisabled(String provider) { }
		
					@Override
					public void onProviderEnabled(String provider) { }
		
					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) { }
		        	
		        });
	        }
		}

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Each onStart fills mEventList and mSpinnerList afresh, so a second start lists every child
	 * once.
	 */
	private void displayChildrenList() {
		mEventList.clear();
		mSpinnerList.clear();
		// Populate the event list
		try {
			// A JSONException anywhere, such as a localized object without a title, ends the build
			// in the catch below before the spinner adapter is set.
			JSONArray childJArray = new JSONArray(childJsonArr);
			if(childJArray.length() > 0) {
				// Change the title to be a message
				
				TextView tvTitle = (TextView) findViewById(R.id.title);
				tvTitle.setText(getString(R.string.preferences_child_apps));
				TextView tvDesc = (TextView) findViewById(R.id.app_select_desc);
				tvDesc.setText(getString(R.string.preferences_child_apps_summary));
				
				ImageView ivIcon = (ImageView) findViewById(R.id.title_icon);
				ivIcon.setVisibility(View.GONE);
				
				// The saved locale, lower-cased and defaulting to en, is the key of each child's
				// localized object.
				String localeStr = FQUtils.getSharedPreference(appContext, "LOCALE", "en").toLowerCase();
		        
				Location childLoc = new Location("mra");
				int distance = 0;
				int closestDistance = Integer.MAX_VALUE;
				String closestChildName = null;
		        for(int i = 0; i < childJArray.length(); i++) {
			        JSONObject childJObj = childJArray.getJSONObject(i);
			        // Entries without a positive id are skipped.
			        int id = childJObj.has("id") ? childJObj.getInt("id") : 0;
			        if(id > 0) {
			        	FQUtils.logEvent(Log.DEBUG, "AppSelectActivity", "onStart", "id: " + id);
			            
			            // A child that lacks the saved locale falls back to "en"; one with neither
			            // is left out.
			            String childLocale = localeStr;
			            if(childJObj.isNull(childLocale)) {
			            	childLocale = "en";
			            }
			            
			            JSONObject jObj = childJObj.optJSONObject(childLocale);
			            if(jObj == null) continue;

			            Event event = new Event();
			            
			            event.setId(id);
			            event.setTitle(jObj.getString("title"));
			            
			            event.setOrderBy("TITLE");
			            
			            // An empty title gets no section.
			            String sectChar = FQUtils.isStringEmpty(event.getTitle()) ? "" : event.getTitle().substring(0, 1).toUpperCase();
			            if(sectChar.matches("[0-9]"))
			            	sectChar = "0-9";
			            
			            mEventList.add(event);
			            mSpinnerList.add(event.getTitle());
			            
			            // Coordinates are stored as strings; a missing value becomes 0.0, and a
			            // 0.0 in either one leaves the child out of the distance comparison.
			            double dLat = !childJObj.isNull("avgPlaceLatitude") ? Double.parseDouble(childJObj.getString("avgPlaceLatitude")) : 0.0;
			            double dLng = !childJObj.isNull("avgPlaceLongitude") ? Double.parseDouble(childJObj.getString("avgPlaceLongitude")) : 0.0;
			            
			            if(mLocation != null && dLat != 0.0 && dLng != 0.0) {
	                        childLoc.setLatitude(dLat);
	                        childLoc.setLongitude(dLng);
	                        
	                        // distanceTo gives metres as a float, truncated here to int, and the
	                        // strictly-smaller test keeps the earlier child on a tie.
	                        distance = (int) mLocation.distanceTo(childLoc);
	                        if(distance < closestDistance) {
	                        	closestDistance = distance;
	                        	closestChildName = event.getTitle();
	                        }
			            }
		            }
		        }
		        
		        // Only the titles are sorted, so spinner order no longer follows mEventList order.
		        Collections.sort(mSpinnerList);
		        
		        FQUtils.logEvent(Log.DEBUG, "AppSelectActivity", "onStart", "closestChildName: " + closestChildName);
		        
		        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mSpinnerList);
		        listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				
		        mSpinner.setAdapter(listAdapter);
		        
		        // The closest title's index in the sorted list is selected; for example, titles
		        // Alpha, Beta and Gamma with Beta closest select position 1. With no closest
		        // child, position 0 is selected.
		        int spinnerId = 0;
		        if(!FQUtils.isStringEmpty(closestChildName)) {
			        for(String spinnerStr : mSpinnerList) {
			        	if(spinnerStr.equals(closestChildName)) {
			        		mSpinner.setSelection(spinnerId, true);
			        		break;
			        	}
			        	
			        	spinnerId++;
			        }
		        }
		        else {
		        	mSpinner.setSelection(spinnerId, true);
		        }
		        
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Stores the parameters that onStart reads, so this must run before the activity starts.
	 */
	public void init(Bundle params) {
		mParams = params;
	}

	@Override
    public void onBackPressed() { 
		// Back navigation is ignored on this screen
    }
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		// The first Event whose title equals the chosen text supplies the id, so children with
		// duplicate titles resolve to the earliest one in JSON order.
		String childName = mSpinnerList.get(position);
		for(int i = 0; i < mEventList.size(); i++) {
			Event event = mEventList.get(i);
			if(event != null && childName.equals(event.getTitle())) {
				mChildId = event.getId();
				break;
			}
		}
	}
	
	/**
	 * mChildId keeps its last value when the selection is cleared.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
}
