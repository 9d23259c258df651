/*
 * Shows a map image full screen in a zoomable view, fetched in the background with a progress bar
 * shown while it loads. onCreate only sets up the full-screen window. init(Bundle) reads MAP_URL
 * and MAP_TAG, sets the layout and views and queries places for the tag. When that query answers,
 * doAsyncCRUDCallback starts MapImageTask, whose result sets the screen orientation and the
 * displayed bitmap. The downloaded bitmap is kept in a field so onDestroy can recycle it.
 */
package com.miretra.api.components;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.miretra.api.MireTraActivity;
import com.miretra.api.Globals;
import com.miretra.api.ImageHelper;
import com.miretra.api.R;
import com.miretra.api.ZoomableImageView;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUDCallback;

public class MapImageActivity extends MireTraActivity implements AsyncCRUDCallback {

	private Context appContext;
	private ZoomableImageView mPhotoImg = null;
	private Bitmap imageBitmap;
	private ProgressBar mProgressBar;
	private Bundle mParams;
	private String imgUrl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Globals.checkAppContext(getApplicationContext());
		this.appContext = Globals.getAppContext();
		
		// set to full screen
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// imageBitmap stays null if the task never ran or the helper returned no bitmap.
		if (this.imageBitmap != null)
			this.imageBitmap.recycle();
		
		System.gc();
		
	}

	public void init(Bundle params) {
		
		mParams = params;
		// May be null, in which case the callback skips the download.
		imgUrl = params.getString("MAP_URL");
		String mapTag = params.getString("MAP_TAG");
		
		setContentView(R.layout.map_image_layout);
		
		// set the image view & progress bar
		mPhotoImg = (ZoomableImageView) this.findViewById(R.id.map_image_viewer);
		mProgressBar = (ProgressBar) this.findViewById(R.id.map_image_progress);

		ContentValues cvDb = new ContentValues();
		cvDb.put("map_tag", mapTag);
		
		AsyncCRUD getPlacesCRUD = new AsyncCRUD(this.appContext, this, AsyncCRUD.CRUD_ACTION.QUERY, AsyncCRUD.QUERY_ID.GET_EVENT_PLACES, cvDb);
		getPlacesCRUD.run();
		
	}

	@Override
	public void init() {

	}
	
	@Override
	public boolean configure(int callbackId) {
		return false;
	}

	@Override
	public void doAsyncCRUDCallback( AsyncCRUD.QUERY_ID queryId, Cursor qryResult, ContentValues cv) {

		switch(queryId) {
			case GET_EVENT_PLACES:
				// The query result is ignored and the cursor closed; it only gates the download, and
				// a missing MAP_URL skips it.
				if (this.imgUrl != null)
					new MapImageTask().execute(this.imgUrl);
				if (qryResult != null && !qryResult.isClosed()) qryResult.close();
				break;
		}
	}
	
	class MapImageTask extends AsyncTask<String, Void, Bitmap> {
		
		@Override
	     protected void onPreExecute() {
			if (mProgressBar != null) {
				mProgressBar.setVisibility(ProgressBar.VISIBLE);
			}
	     }
		
		@Override
		protected Bitmap doInBackground(String... imageUrl) {
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inPurgeable = true;
			bitmapOptions.inInputShareable = true;

			boolean cacheImage = true;
			// Without IMAGE_CACHE the helper is asked to cache the image.
			if (mParams.containsKey("IMAGE_CACHE")) {
				cacheImage = mParams.getBoolean("IMAGE_CACHE");
			}
			
			// Assigned to the field as well as returned, so onDestroy can recycle it.
			imageBitmap = ImageHelper.getThumbnailBitmap(imageUrl[0], Globals.getGlobalInt("APP_GLOBALS", "APP_ID"), cacheImage, false);
			return imageBitmap;
		}
		
		@Override
	     protected void onPostExecute(final Bitmap result) {
			if (mProgressBar != null) {
				mProgressBar.setVisibility(ProgressBar.GONE);
			}
			
			if (result != null) {
				// match the screen orientation to the image's shape
				if (result.getWidth() > result.getHeight())
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				
				mPhotoImg.setBitmap(result);
				mPhotoImg.invalidate();
			}
	     }
	}

}
