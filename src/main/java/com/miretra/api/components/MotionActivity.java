/*
 * Runs a full-screen camera preview and, on a shutter tap while previewing, captures a JPEG
 * rotated to the orientation reported by a shake listener. The bytes go to a background task that
 * decodes the image, turns it upright, lays it inside a custom or built-in frame and writes the
 * result to external storage. On success the task opens a follow-up screen with the file path. A
 * proximity listener hides the preview while covered, restores it on wake and closes the screen on
 * a wave. The camera is a static field opened in onResume and released in onPause, and the
 * inPreview and inPocket flags decide when capture and preview restarts may happen.
 */
package com.miretra.api.components;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.MireTraActivity;
import com.miretra.api.Feature;
import com.miretra.api.Globals;
import com.miretra.api.ImageHelper;
import com.miretra.api.ProximityListener;
import com.miretra.api.R;
import com.miretra.api.ShakeListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * This is the default activity for the Photo Share camera screen.
 */
public class MotionActivity extends MireTraActivity {

	private File mPhotoFile;
	private File mFrameFile;

	private String mOrientation;
	/**
	 * Static and shared by every instance; null means no camera is open. onResume opens it only
	 * when null, and onPause releases it and sets it back to null.
	 */
	private static Camera camera = null;
	private boolean isInitialLaunch;
	private ImageView mShutterBtn;
	private ImageView mCountDown;
	private static Resources mResources;
	/**
	 * Disabled in onResume and re-enabled in onPause, so the lock screen stays away only while
	 * this screen is in front.
	 */
	private KeyguardManager.KeyguardLock lock;
	private SurfaceView preview = null;
	private SurfaceHolder previewHolder = null;
	/**
	 * Set true only after surfaceChanged starts the preview, or by onWake; cleared by a capture,
	 * by onCovered and by onPause. Shutter taps do nothing while it is false.
	 */
	private boolean inPreview = false;
	/**
	 * True between onCovered and onWake; surfaceChanged will not start the preview while it is
	 * set.
	 */
	private boolean inPocket = false;
	private ShakeListener mPhotoShaker;
	private ProximityListener mProximityListener;
	/**
	 * Captured from the shake listener at the moment of the tap and read later on the task's
	 * worker thread; the switch there handles 0, 90, 180 and 270.
	 */
	private int deviceOrientation;
	private static int rotation;
	private ProgressBar mProgressBar;
	/**
	 * photoBitmap and frameBitmap are recycled in onPause; canvasBitmap is handed to Globals and
	 * recycled only in onDestroy.
	 */
	private Bitmap photoBitmap;
	private Bitmap frameBitmap;
	private Bitmap canvasBitmap;
	private Context appContext;
	private boolean isAbleToRun;

	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Globals.checkAppContext(getApplicationContext());
        appContext = Globals.getAppContext();
        isAbleToRun = true;

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.motion_layout);
        mResources = getResources();
        
        preview = (SurfaceView) findViewById(R.id.camera_view);
        previewHolder = preview.getHolder();
        previewHolder.addCallback(surfaceCallback);
        // Push-buffer surfaces are needed for camera preview on older platform versions and are
        // ignored on newer ones.
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mProgressBar = (ProgressBar) findViewById(R.id.photo_share_progress);
    	isInitialLaunch = true;
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        lock = keyguardManager.newKeyguardLock(KEYGUARD_SERVICE);
        mShutterBtn = (ImageView) findViewById(R.id.camera_shutter);
        mCountDown = (ImageView) findViewById(R.id.camera_countdown);

        // Both shake callbacks are empty; the listener is used here only for getRotation,
        // pause/resume and the initial triggerShake.
        mPhotoShaker = new ShakeListener(this);
        mPhotoShaker.setOnShakeListener(new ShakeListener.OnShakeListener() {
        	public void onShake() {}
            public void onFlick(int direction, float flickX, float flickY, float flickZ) {}
        });
        
        mShutterBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The flag is cleared before takePicture so repeated taps cannot start a second
            	// capture while one is pending; shake updates are paused until onResume or onWake.
            	if (inPreview) {
                	mPhotoShaker.pause();
                	inPreview = false;

                	// Set appropriate rotation value
                	deviceOrientation = mPhotoShaker.getRotation();
					FQUtils.logEvent(Log.WARN, "MotionActivity", "onClick", "device orientation: " + deviceOrientation);
                	// setRotation on the parameters tells the camera how to orient the JPEG it
                	// produces; the same listener value was stored in deviceOrientation for the
                	// framing step.
                	Camera.Parameters parms = camera.getParameters();
                	parms.setRotation(mPhotoShaker.getRotation());
					camera.setParameters(parms);

					// Change shutter image
					mShutterBtn.setImageDrawable(getResources().getDrawable(R.drawable.shutter_open));
					mShutterBtn.invalidate();
					// Only the JPEG callback is given; the shutter and raw callbacks are null.
					camera.takePicture(null, null, photoCallback);
            	}
            }
        });

        mProximityListener = new ProximityListener(this);
        mProximityListener.setOnProximityListener(new ProximityListener.OnProximityListener() {
        	public void onWave() {
        		FQUtils.logEvent(Log.INFO, "MotionActivity", "onWave", "Enter");
      			finish();
        	}
            // The shake listener is paused on every cover, but the preview is hidden only when it
            // was running and not already hidden. Any exception closes the screen.
            public void onCovered() {
            	FQUtils.logEvent(Log.INFO, "MotionActivity", "onCovered", "Enter");
            	try {
                	mPhotoShaker.pause();
    				if(!inPocket && inPreview) {
    					inPreview = false;
    					inPocket = true;
    					preview.setVisibility(View.GONE);
                    	Toast.makeText(MotionActivity.this, getString(R.string.device_in_pocket_detected), Toast.LENGTH_LONG).show();
    				}
            	}
            	catch(Exception e) {
            		Log.e("MotionActivity::onCovered", e.toString());
              		finish();
               	}
            }
            // inPocket is cleared before the view is made visible again. Hiding a SurfaceView
            // destroys its surface, which stops the preview; showing it brings back
            // surfaceChanged, whose !inPocket check must then pass to restart the preview.
            public void onWake() {
            	FQUtils.logEvent(Log.INFO, "MotionActivity", "onWake", "Enter");
            	try {
	            	mPhotoShaker.resume();
					if(inPocket && !inPreview) {
						inPreview = true;
						inPocket = false;
						preview.setVisibility(View.VISIBLE);
					}
            	}
            	catch(Exception e) {
            		Log.e("MotionActivity::onWake", e.toString());
              		finish();
               	}
            }
        });

        FQUtils.writeToStats("view", "mobile", "photo");
    }    
    
	@Override
    public void onResume() {
    	super.onResume();
    	FQUtils.logEvent(Log.INFO, "MotionActivity", "onResume", "Enter");

    	try {
			// Camera.open throws when the camera is unavailable; the catch then shows a message
			// and finishes. The preview size is chosen later, in surfaceChanged.
			if (camera == null) {
				FQUtils.logEvent(Log.INFO, "MotionActivity", "onResume", "Setup camera");
				camera = Camera.open();
				camera.setPreviewCallback(null);
            	setCameraDisplayParameters();
			}
	        mProximityListener.resume();
	        mPhotoShaker.resume();
	        lock.disableKeyguard();
    	}
    	catch (Exception e) {
			FQUtils.logEvent(Log.WARN, "MotionActivity", "onResume", "Error starting camera preview: " + e.getMessage());
			Toast.makeText(appContext, getString(R.string.camera_unavail_msg), Toast.LENGTH_LONG).show();
			finish();
		}
		// Runs once per instance, on the first resume only.
		if(isInitialLaunch) {
			// Trigger an initial shake on first launch
			mPhotoShaker.triggerShake();
			isInitialLaunch = false;
		}
    }

	@Override
	public void onPause() {
		super.onPause();
    	FQUtils.logEvent(Log.INFO, "MotionActivity", "onPause", "Enter");
    	try {
			// Releasing here frees the camera for other apps, and the null lets the next onResume
			// reopen it. If this throws, for example because the camera never opened, the trace is
			// printed and the remaining cleanup still runs.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
            camera = null;
    		inPreview = false;
    	}
   		catch (Exception e) {e.printStackTrace(); }

        mProximityListener.pause();
        mPhotoShaker.pause();
        lock.reenableKeyguard();
        if(photoBitmap != null) {photoBitmap.recycle();}
        if(frameBitmap != null) {frameBitmap.recycle();}
        System.gc();
	}    

	@Override
	public void onDestroy() {
		super.onDestroy();
        mProximityListener.pause();
    	FQUtils.logEvent(Log.INFO, "MotionActivity", "onDestroy", "Enter");
    	if(canvasBitmap != null) {canvasBitmap.recycle();}
    	FQUtils.postStats(this);
    }

    /**
     * Static so it can work on the static camera; it does nothing when no camera is open.
     */
    public static void setCameraDisplayParameters() {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO); 
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
			parameters.setPictureFormat(ImageFormat.JPEG);
			camera.setParameters(parameters);
		}
    }

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
    	public void onShutter() {}
    };

    Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
    	// The shutter image is reset as soon as the bytes arrive, before the background save
    	// finishes.
    	public void onPictureTaken(byte[] data, Camera camera) {
   			// Update stats
   			FQUtils.writeToStats("add", "mobile", "photo");
    		FQUtils.logEvent(Log.WARN, "MotionActivity", "onPictureTaken", "Call SavePhotoTask");
    		new SavePhotoTask().execute(data);
			mShutterBtn.setImageDrawable(getResources().getDrawable(R.drawable.shutter_closed));
			mShutterBtn.invalidate();
    	}
    };

    /**
    * Determines the largest preview size that fits within the given width and height, or the
    * first listed size when none fits.
    * 
    * @param width the maximum width
    * @param height the maximum height
    * @param parameters camera parameters supplying the supported preview sizes
    */
    private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
    	// The first listed size is taken unconditionally. A later size replaces it only if it fits
    	// within the bounds and either has a larger area or the current pick does not fit. Example
    	// with bounds 800x480 and sizes 1280x720, 640x480, 800x480: the 1280x720 seed is replaced
    	// by 640x480 because the seed overflows, then by 800x480 because 384000 > 307200.
    	Camera.Size result = null;
    	for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
    		if (result == null) {
    			result = size;
    		}
    		else {
    			if (size.width <= width && size.height <= height) {
    				int resultArea = result.width * result.height;
    				int newArea = size.width * size.height;

    				if (newArea > resultArea || result.width > width || result.height > height) {
    					result = size;
    				}
    			}
    		}
    	}
    	return (result);
    }
    
    /**
     * Seeds with the first listed size, then replaces it with any later size at least pictureWidth
     * wide, smaller in area than the current pick and matching the target ratio in hundredths.
     * Sizes passing the width and area tests but not the ratio are held in smallest, the last such
     * one winning. If no ratio match ever replaced the seed, smallest is used when set. Example
     * for 1024 and 4:3 with 2592x1944, 1280x720, 1024x768, 640x480: 1280x720 has ratio 1.78 and
     * goes to smallest, 1024x768 has ratio 1.33 and becomes the result, and 640x480 is too narrow.
     */
    private Camera.Size getBestPictureSize(Camera.Parameters parameters, int pictureWidth, double portraitRatio) {
    	Camera.Size initial = null;
    	Camera.Size smallest = null;
    	Camera.Size result = null;
    	// Both ratios are rounded to whole hundredths and divided by 100f the same way, so the ==
    	// test below compares equal values exactly. For 4.0/3.0 the target is 1.33.
    	float optimalRatio = Math.round(100*portraitRatio)/100f;

    	for (Camera.Size size : parameters.getSupportedPictureSizes()) {
    		if (result == null) {
    			initial = size;
    			result = size;
    		}
    		else {
    			int resultArea = result.width * result.height;
    			int newArea = size.width * size.height; 
    			float testRatio = Math.round(size.width*1.0/(size.height*1.0)*100.0)/100f;	
    			
    			if(size.width >= pictureWidth && newArea < resultArea && testRatio == optimalRatio) {
    				result = size;
				}
    			else if(size.width >= pictureWidth && newArea < resultArea) {
    				smallest = size;
    			}
    		}
    	}
    	// Camera.Size equality compares width and height.
    	if(result.equals(initial) && smallest != null) {result = smallest;}
    	FQUtils.logEvent(Log.DEBUG, "MotionActivity", "getBestPictureSize", "end: " + result.width + ", " + result.height);
    	return result;
    }

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
    	public void surfaceCreated(SurfaceHolder holder) {
    		FQUtils.logEvent(Log.INFO, "MotionActivity", "surfaceCreated", "Enter, previewHolder: " + previewHolder.toString());

    		// Errors are only logged; surfaceChanged sets the display again before starting the
    		// preview.
    		if (camera != null) {
    			try {
    				camera.setPreviewDisplay(previewHolder);
    			}
    			catch (Throwable t) {
    				Log.e("PictureDemo-surfaceCallback", "Exception in setPreviewDisplay()", t);		
    			}
    		}
    	}

    	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    		FQUtils.logEvent(Log.INFO, "MotionActivity", "surfaceChanged", "Enter");

    		if (camera != null) {
    			Camera.Parameters parameters = camera.getParameters();
    			Camera.Size size = getBestPreviewSize(width, height, parameters);
    			// Asks for a picture at least 1024 pixels wide, preferring a 4:3 shape.
    			Camera.Size pictureSize = getBestPictureSize(parameters, 1024, 4.0/3.0);

    			// The preview is not started while covered. inPreview becomes true only after
    			// startPreview succeeds, which is what enables the shutter.
    			if (size != null && pictureSize != null && !inPocket) {
    				parameters.setPreviewSize(size.width, size.height);
    				parameters.setPictureSize(pictureSize.width, pictureSize.height); // set size
                    parameters.setPictureFormat(ImageFormat.JPEG);
    				try {
    					camera.setParameters(parameters);
    					camera.setPreviewDisplay(previewHolder);
    					camera.startPreview();
    					inPreview = true;
    				}
    				catch (Throwable t) {
    					Log.e("PictureDemo-surfaceCallback", "Exception in setPreviewDisplay()", t);
    				}
    			}
    		}
    	}

    	public void surfaceDestroyed(SurfaceHolder holder) {
    		FQUtils.logEvent(Log.INFO, "MotionActivity", "onSurfaceDestroyed", "Enter");
    		// Only stops the preview; the camera stays open until onPause releases it.
    		if (camera != null) {
    			camera.stopPreview();
    		}
    	}
    };

	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread.
	 * The task writes the activity's file, orientation and bitmap fields, which onPostExecute and
	 * onPause read later. It returns the framed file's path, or one of the error tags that
	 * onPostExecute matches.
	 */
	class SavePhotoTask extends AsyncTask<byte[], String, String> {

		@Override
		protected void onPreExecute() {
			if(mProgressBar != null) {mProgressBar.setVisibility(View.VISIBLE);}
			if(Globals.getGlobalBool("APP_GLOBALS", "DEBUG_MODE")) {
				Toast.makeText(appContext, "Model: " + Build.MODEL, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected String doInBackground(byte[]... jpeg) {
			String photoFileName = "fq";
			String eTitle = "";
			String rc = "";
			// The calendar fields are joined with no padding or separators, down to the second
			// only.
			Calendar nowCal = Calendar.getInstance();

			// Generate unique filenames
			photoFileName += nowCal.get(Calendar.YEAR) + "" + nowCal.get(Calendar.DAY_OF_YEAR) + "" + nowCal.get(Calendar.HOUR_OF_DAY) + "" + nowCal.get(Calendar.MINUTE) + "" + nowCal.get(Calendar.SECOND); 
			
			// The shared bitmap is cleared first, so onPostExecute sees a non-null bitmap only if
			// this run gets to the end of the save.
			Globals.setPhotoShareBitmap(null);
			// Determine directory to store photo
	        String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// mkdir creates just one level, so DCIM must already exist; when the folder is not
				// a directory afterwards, both files fall back to the storage root.
				File photoDir = new File(Environment.getExternalStorageDirectory(), "DCIM/" + Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME"));
	        	photoDir.mkdir();

				mPhotoFile = photoDir.isDirectory() ? new File(photoDir, photoFileName + ".jpg") :
					new File(Environment.getExternalStorageDirectory(), photoFileName + ".jpg");
				mFrameFile = photoDir.isDirectory() ? new File(photoDir, photoFileName + "_frm.jpg") :
					new File(Environment.getExternalStorageDirectory(), photoFileName + "_frm.jpg");
                FQUtils.logEvent(Log.WARN, "MotionActivity", "SavePhotoTask", "photoFile.getPath: " + mPhotoFile.getPath());

	            // Delete previous photo, if it exists
	            try {
	                if(mPhotoFile.exists()) {mPhotoFile.delete();}
	            }
	            catch(Exception e) {/* do nothing */}

	            // Save new photo
				try {
                    // Create bitmap options
                    FQUtils.logEvent(Log.WARN, "MotionActivity", "SavePhotoTask::doInBackground", "jpeg[0].length: " + jpeg[0].length);
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    bitmapOptions.inPurgeable = true;
                    bitmapOptions.inInputShareable = true;
                    // JPEGs over 512000 bytes are decoded at half width and height. For example, a
                    // 2048x1536 photo of that size decodes to 1024x768.
                    if (jpeg[0].length > 500 * 1024) {
                        bitmapOptions.inSampleSize = 2;
                    }
                    
                    // Adjust image orientation to fit screen
        	        photoBitmap = BitmapFactory.decodeByteArray(jpeg[0], 0, jpeg[0].length, bitmapOptions);
                    int imageWidth = photoBitmap.getWidth();
					int imageHeight = photoBitmap.getHeight();
					int drawableId = 0;
                    int photoBorder = 40;
                    
                    FQUtils.logEvent(Log.WARN, "PhotoShareActivity", "doInBackground", "device orientation: " + deviceOrientation);
		            // 0 and 180 give a landscape frame, 90 and 270 a portrait one. Any other value
		            // matches no case, leaving drawableId at 0 and mOrientation as it was.
		            switch(deviceOrientation) {
		            case 0:
		            case 180:
						drawableId = R.drawable.landscape_frame;
	                    mOrientation = "landscape";

						if(deviceOrientation == 180) {
							// Adjust orientation for upside-down phone
							FQUtils.logEvent(Log.WARN, "PhotoShareActivity", "doInBackground", "device model: " + Build.MODEL);
							Log.w("com.miretra.MotionActivity", "device model: " + Build.MODEL);
							boolean bFlipImage = true;
							// Models listed in AUTO_FLIP_MODELS skip the 180-degree turn; the
							// upside-down shot from every other model is rotated here.
							for (String model : Constants.AUTO_FLIP_MODELS) {
								if(model.equals(Build.MODEL)) {
									bFlipImage = false;
									break;
								}
							}
							if(bFlipImage) {
								photoBitmap = FQUtils.rotate(photoBitmap, 180);
							}
						}
						break;
		            case 90:
		            case 270:
						drawableId = R.drawable.portrait_frame;
	                    mOrientation = "portrait";
						// The width and height are read again after the turn so the canvas and
						// frame use the upright size.
						if(imageWidth > imageHeight) {
							// Make portrait
							photoBitmap = FQUtils.rotate(photoBitmap, 90);
							imageWidth = photoBitmap.getWidth();
							imageHeight = photoBitmap.getHeight();
						}

						if(deviceOrientation == 270) {
							// Adjust orientation for upside-down phone
							photoBitmap = FQUtils.rotate(photoBitmap, 180);
						}
						break;
		            }
					
                    // Prepare drawing objects and attributes
                    canvasBitmap = Bitmap.createBitmap(imageWidth, imageHeight, photoBitmap.getConfig());
                    // Values of 1 or less mean no subsampling, so the built-in frame resource is
                    // not decoded at half size like a large photo.
                    bitmapOptions.inSampleSize = 0;

                    // Load default or custom frame
                    Feature feature = Globals.getAppFeature("souvenir-cam");
            		Bundle props = feature.getFeatureProperties();
					boolean useGenericFrame = false;
					frameBitmap = null;
                    
					// The custom frame URL is chosen by orientation and stretched to the canvas
					// size. The built-in resource is used when there are no properties, the URL is
					// empty or the load returns null.
					if(props != null) {
						if("portrait".equals(mOrientation)) {
							String frameUrl = feature.getFeatureProperty("frame_portrait");
                            if(!FQUtils.isStringEmpty(frameUrl)) {
                                frameBitmap = ImageHelper.getThumbnailBitmap(frameUrl, Globals.getGlobalInt("APP_GLOBALS", "APP_ID"), true, false);
                            }
						}
						else if(mOrientation.startsWith("landscape")) {
							String frameUrl = feature.getFeatureProperty("frame_landscape");
                            if(!FQUtils.isStringEmpty(frameUrl)) {
                                frameBitmap = ImageHelper.getThumbnailBitmap(frameUrl, Globals.getGlobalInt("APP_GLOBALS", "APP_ID"), true, false);
                            }
						}
						if(frameBitmap != null) {
							frameBitmap = Bitmap.createScaledBitmap(frameBitmap, imageWidth, imageHeight, true);
                        }
					}

					if(frameBitmap == null) {
						useGenericFrame = true;
						frameBitmap = BitmapFactory.decodeResource(getResources(), drawableId, bitmapOptions);
						frameBitmap = Bitmap.createScaledBitmap(frameBitmap, imageWidth, imageHeight, true);
                    }

                    // Resize photo before combining with frame
					imageWidth -= photoBorder*2;
					imageHeight -= photoBorder*2;
                    photoBitmap = Bitmap.createScaledBitmap(photoBitmap, imageWidth, imageHeight, true);

                    // Combine photo and frame
                    Canvas comboImage = new Canvas(canvasBitmap);
                    comboImage.drawBitmap(photoBitmap, photoBorder, photoBorder, null);
                    comboImage.drawBitmap(frameBitmap, 0, 0, null);

                    // Only the built-in frame gets text. With a 1024x768 canvas the title baseline
                    // is at (60, 60) and the year at (1024-40-120, 768-40+5) = (864, 733).
                    if(useGenericFrame) {
                    	// Use application title and year for default frame
                    	eTitle = Globals.getGlobalString("APP_GLOBALS", "APP_TITLE");

                		Calendar now = Calendar.getInstance();
                    	String eDate = String.valueOf(now.get(Calendar.YEAR));
                    	eTitle = (eTitle == null) ? "" : eTitle;

                        // Set up Paint object
                    	Paint p = new Paint();
						p.setStyle(Paint.Style.FILL);
						p.setColor(Color.WHITE);
						p.setAntiAlias(true);
						p.setTextSize(40f);

						comboImage.drawText(eTitle, photoBorder+20f, 60, p);

						// Add date to frame
						comboImage.drawText(eDate, canvasBitmap.getWidth() - photoBorder - 120, canvasBitmap.getHeight()-photoBorder + 5, p);
                    }

					FQUtils.logEvent(Log.WARN, "PhotoShareActivity", "FramePhotoTask", "photoFileName: " + mFrameFile.getName()); 
        		    // Written at JPEG quality 100; the stream is closed in finally even when
        		    // compress or flush throws.
        		    FileOutputStream fos = new FileOutputStream(mFrameFile.getAbsolutePath());
        		    try {
        		        canvasBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        		        fos.flush();
        		    } finally {
        		        fos.close();
        		    }

                    // Save bitmap so we don't have to reload it later
                    Globals.setPhotoShareBitmap(canvasBitmap);
					rc = mFrameFile.getAbsolutePath();
				}
				catch (IOException ioe) {
					Log.e("MotionActivity::SavePhotoTask", "IOException: ", ioe);
					// These tag strings must match the ones onPostExecute compares against.
					rc = "IOException";
				}
				catch (RuntimeException re) {
					Log.e("MotionActivity::SavePhotoTask", "RuntimeException: ", re);
					rc = "RuntimeException";
				}
				catch (OutOfMemoryError mem) {
					Log.e("MotionActivity::SavePhotoTask", "OutOfMemoryError: ", mem);
					rc = "OutOfMemoryError";
				}
			}
			else {rc = "MediaNotMounted";}
			
			return rc;
		}

		@Override
		protected void onPostExecute(final String result) {
			FQUtils.logEvent(Log.WARN, "MotionActivity", "onPostExecute", "result: " + result); 
			String theMessage;
			String theHeader;

	    	if(mProgressBar != null) {mProgressBar.setVisibility(View.GONE);}

			// Check if bitmap was successfully set.
			Bitmap photoBitmap = Globals.getPhotoShareBitmap();

			if(photoBitmap != null) {
				FQUtils.logEvent(Log.WARN, "MotionActivity", "onPostExecute", "photoBitmap NOT null");

				// Reset the photo frame init flag
	            FQUtils.setSharedPreference(appContext, "PHOTO_FRAME_INIT", false);

	            Intent i = new Intent();
	        	// The target class name is built from the package-name global plus ".PhotoShare",
	        	// and it receives the framed file's path and orientation.
	        	i.setClassName(MotionActivity.this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".PhotoShare");
	            i.putExtra("PATH", mFrameFile.getAbsolutePath());
        		i.putExtra("ORIENTATION", mOrientation);
        		startActivity(i);

	            // Update MediaScanner
        		new Thread(new Runnable() {
        			public void run() {
        				new FQUtils.MediaScannerNotifier(MotionActivity.this, result, null);
        			}
        		}).start();
			}
			else {
				FQUtils.logEvent(Log.WARN, "MotionActivity", "onPostExecute", "photoBitmap IS null");
				theHeader = getString(R.string.photo_share_fail);
				theMessage = "";
		    	// Any result that matches no tag leaves the message empty under the failure
		    	// header.
		    	if("IOException".equals(result)) {
		    		theMessage = getString(R.string.photo_share_io_fail_msg);
		     	}
		    	else if("RuntimeException".equals(result)) {
		    		theMessage = getString(R.string.photo_share_rt_fail_msg);
		    	}
		    	else if("OutOfMemoryError".equals(result)) {
		    		theMessage = getString(R.string.photo_share_mem_fail_msg);
		    	}
		    	else if("MediaNotMounted".equals(result)) {
		    		theMessage = getString(R.string.photo_share_sd_fail_msg);
		    	}
		    
		    	FQUtils.alertUser(MotionActivity.this, theHeader, theMessage, true);
			}
		}
	}

	/**
	 * implementation of method required by MireTraActivity
	 * 
	 * This method is not useful in this class, and thus does not implement
	 * any useful functionality
	 * 
	 */
	@Override
	public void init() {
	}
	
	/**
	 * implementation of method required by MireTraActivity
	 * 
	 * This method is not useful in this class, and thus does not implement
	 * any useful functionality
	 * 
	 * @param requestId request id
	 * @return boolean
	 */
	@Override
	public boolean configure(int requestId) {
		return(false);
	}
}
