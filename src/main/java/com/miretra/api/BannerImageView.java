/*
 * Shows banners from the shared Globals list and rotates them on a timer. It draws the banner at
 * Globals' current index, stretched over the whole view. startBanners launches a BannerFlipper,
 * which advances that index, records a view statistic, posts a redraw, and then sleeps for that
 * banner's duration. stopBanners and onDetachedFromWindow cancel the flipper. onDraw runs on the
 * UI thread and the flipper on a pool thread; they share only Globals' banner list and current
 * index.
 */
package com.miretra.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class BannerImageView extends View implements View.OnClickListener {

	public int currentBitmap = 0;
	/**
	 * Upper bound at which the flipper wraps the index. While it is zero, the flipper only sleeps
	 * waitTime in a loop and changes nothing.
	 */
	private int bannerCount = 0;
	private int waitTime = 2000;
	private BannerFlipper flipper;
	private FrameLayout bannerLayout;
	public static final String DIALOG_INTENT = "Dialog";
	private Context context;
	
	public BannerImageView(Context context){
		super(context);
		this.context = context;
		if (Globals.getBanners() != null){
			bannerCount = Globals.getBanners().size();
		}
		this.setOnClickListener(this);
	}
	
	public BannerImageView(Context context,ArrayList<Banner> banners) {
		super(context);
		this.context = context;
		if (Globals.getBanners() != null){
			bannerCount = Globals.getBanners().size();
		}
		this.setOnClickListener(this);
	}
	
	public static void addToLayout(Context context,FrameLayout layout, ArrayList<Banner> banners) {
		BannerImageView banner = new BannerImageView(context,banners);
		banner.bannerLayout = layout;
		banner.bannerLayout.addView(banner);
	}
	
	public static void addToLayout(Context context,FrameLayout layout, BannerImageView bannerView) {
		layout.addView(bannerView);
	}

	public void startBanners() {
		this.flipper = new BannerFlipper();
		this.flipper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public void stopBanners() {
		if (this.flipper != null) {
			this.flipper.cancel(true);
		}
	}
	
	public void setBanners(ArrayList<Banner> banners) {
	}
	
	public void setBannerCount(ArrayList<Banner> banners) {
		if (banners != null){
			bannerCount = banners.size();
		}
	}
	
	public synchronized void onDraw(Canvas canvas) {
		if (!this.isInEditMode()){
			if (Globals.getBanners() != null && Globals.getBanners().size() > 0){
				Rect drawRect = new Rect();
				drawRect.right = this.getWidth();
				drawRect.bottom = this.getHeight();
				// The index read here is written by the flipper thread, so it has to stay below
				// the list size.
				Banner banner = Globals.getBanners().get(Globals.getCurrentBanner());
				canvas.drawBitmap(banner.getBitmap(), null, drawRect, null);
			} 
		} else {
			// In the layout editor Globals is not read, and the view is filled white.
			canvas.drawARGB(255, 255, 255, 255);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is always one sixth of the width spec's size, and the height spec is ignored; a
		// width of 720 gives a height of 120.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int)(MeasureSpec.getSize(widthMeasureSpec) * 0.166667));
	}
	
	protected void onDetachedFromWindow() {
		if (flipper != null) {
			flipper.cancel(true);
		}
	}
	
	/**
	 * Runs for as long as the task is not cancelled. stopBanners and onDetachedFromWindow both
	 * cancel it with interrupt. It runs on the thread pool, so the serial AsyncTasks still run.
	 */
	class BannerFlipper extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			int currentBanner = Globals.getCurrentBanner();
			int sleepTime = waitTime;
			    	
	    	while (true){
	    		try {
	    			if (bannerCount > 0) {
		    			// With bannerCount 3 the index runs 0, 1, 2, 0, starting from the value
		    			// after Globals' current one.
		    			if (currentBanner == bannerCount - 1) {
		    				currentBanner = 0;
		    			} else {
		    				currentBanner++;
		    			}

	    				Globals.setCurrentBanner(currentBanner);
	    				FQUtils.writeToStats("view", "mobile", "banner", Globals.getBanners().get(Globals.getCurrentBanner()).getId()+"");
			    		//Cause Invalidate
			    		postInvalidate();
			    		//Setup Next Update
			    		sleepTime = Globals.getBanners().get(currentBanner).getDuration()*1000;
			    		// Duration is in seconds, so 5 gives 5000 ms. A zero or negative duration
			    		// falls back to Constants.AD_ROTATION.
			    		if (sleepTime < 1){
			    			sleepTime = Constants.AD_ROTATION;
			    		}
	    			}
	    			
	    			Thread.sleep(sleepTime);	    		
	    		} catch (InterruptedException e) {
	    			// cancel(true) interrupts the sleep, and that is the only way out of the loop.
	    			return null;
	    		}
	    	}
		}
	}
	
	public void onClick(View v){
		if (Globals.getBanners() == null){
		}
	}	
}
