/*
 * Shows one image full screen in a zoomable view. onCreate removes the title bar and sets
 * fullscreen before init inflates the layout. init reads the URL, width and height from the
 * parameters, picks the orientation, then starts PhotoViewTask, which shows the progress bar,
 * loads the bitmap off the UI thread and hands it to the view. onDestroy recycles that bitmap.
 */
package com.miretra.api.components;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.miretra.api.MireTraActivity;
import com.miretra.api.Globals;
import com.miretra.api.ImageHelper;
import com.miretra.api.R;
import com.miretra.api.ZoomableImageView;

public class PhotoViewActivity extends MireTraActivity {
	
	
	private Bundle mParams; 
	private ZoomableImageView mPhotoImg = null;
	
	/**
	 * Set by the background task and recycled in onDestroy.
	 */
	private Bitmap imageBitmap;
	private ProgressBar mProgressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);  
	}
	
	//mainly to recycle this photo for memory management
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (imageBitmap != null) imageBitmap.recycle();
		System.gc();
	}

	public void init(Bundle cv){
		mParams = cv;
		String imgUrl = cv.getString("IMAGE_URL");
		
		int width = cv.getInt("IMAGE_WIDTH");
		int height = cv.getInt("IMAGE_HEIGHT");
		// Landscape is chosen only when the image is wider than tall. For example 800x600 gives
		// landscape, while 600x800 or a square 500x500 gives portrait, as do missing sizes, which
		// read as 0.
		if (width>height) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.photo_viewer_layout);	
		mPhotoImg = (ZoomableImageView)findViewById(R.id.photo_viewer);
		mProgressBar = (ProgressBar)findViewById(R.id.photo_viewer_progress);
		
		// With no URL no task starts and the view stays empty.
		if( imgUrl != null){
			new PhotoViewTask().execute(imgUrl);
		}
	}

	@Override
	public void init() {	}

	@Override
	public boolean configure(int res_id) {
		return false;
	}
	
	class PhotoViewTask extends AsyncTask<String, Void, Bitmap> { 
		@Override 
		protected void onPreExecute() { 
			if( mProgressBar != null ){
				mProgressBar.setVisibility(View.VISIBLE);			
			}
		} 

		@Override 
		protected Bitmap doInBackground(String... imageUrl) { 
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options(); 
			bitmapOptions.inPurgeable = true; 
			bitmapOptions.inInputShareable = true; 
			boolean cacheImage = true;
			// Caching defaults to true when IMAGE_CACHE is absent, while PageDetailsActivity
			// passes false for photos.
			if (mParams.containsKey("IMAGE_CACHE"))
				cacheImage = mParams.getBoolean("IMAGE_CACHE");

			imageBitmap = ImageHelper.getThumbnailBitmap(imageUrl[0],Globals.getGlobalInt("APP_GLOBALS", "APP_ID"),cacheImage,false);
			return imageBitmap;
		} 

		@Override 
		protected void onPostExecute(Bitmap result) { 
			if( mProgressBar != null ){
				mProgressBar.setVisibility(View.GONE);			
			}
			// A failed load returns null, which hides the progress bar and leaves the image view
			// empty.
			if (result != null){
				mPhotoImg.setBitmap(result);
				mPhotoImg.invalidate();
			}
		} 
	}

}
