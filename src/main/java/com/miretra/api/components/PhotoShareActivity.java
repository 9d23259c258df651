/*
 * Shows a framed photo and lets the user share it by email, by a contest email, through a generic
 * send chooser, on Twitter or on Facebook. init(ContentValues) sets the orientation and layout,
 * wires the share toggle and starts a contest-info query; its callback shows the contest button
 * when the current time falls in a configured range, then shows the share button and the photo.
 * The Twitter and Facebook choices open a message panel whose submit fills in a default message,
 * enforces the length limit, and then either starts authentication or runs UploadPhotoTask off the
 * main thread. The shared preference TWITTER_AUTH carries a pending Twitter post across the
 * TwitterAuth activity so that onResume can finish it. The message, link, image bytes and Facebook
 * token are stored in fields on the UI thread before the task reads them.
 */
package com.miretra.api.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.miretra.api.FQUtils;
import com.miretra.api.MireTraActivity;
import com.miretra.api.Globals;
import com.miretra.api.R;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUD.CRUD_ACTION;
import com.miretra.async.AsyncCRUD.QUERY_ID;
import com.miretra.async.AsyncCRUDCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.TwitterException;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

/**
 * Implements AsyncCRUDCallback so the contest query started in init(ContentValues) reports back to
 * doAsyncCRUDCallback on this activity.
 */
public class PhotoShareActivity extends MireTraActivity implements AsyncCRUDCallback {
    /**
     * Longest message accepted on submit, counted with String.length (UTF-16 units); a longer one
     * raises an alert and nothing is posted.
     */
    private static final int MAX_MESSAGE_LENGTH = 120;
    /**
     * Longest side in pixels of the PNG sent to Facebook; a larger bitmap is scaled down keeping
     * its aspect ratio.
     */
    private static final int MAX_FACEBOOK_IMAGE_DIMENSION = 720;

    /**
     * Values for photoPostMethod and for the UploadPhotoTask argument; only POST_FACEBOOK and
     * POST_TWITTER are assigned or handled in this class.
     */
    private static final int POST_NONE = 0;
    private static final int POST_FACEBOOK = 1;
    private static final int POST_TWITTER = 2;
    private static final int POST_SMS = 3;
    private static final int POST_OTHER = 4;

	/**
	 * Values given to init; "ORIENTATION" picks the screen orientation and "PATH" is the photo
	 * file path used by the email, send and Twitter choices, so init must run before any share
	 * click.
	 */
	private ContentValues 	mCV;
    /**
     * Application context, used for shared preferences and the AsyncCRUD query; dialogs are built
     * with the activity instead.
     */
    private Context 		context;

	/**
	 * PNG bytes for Facebook, built only while null, so the first Facebook submit builds them and
	 * later submits reuse them.
	 */
	private byte[] 			photoByteArray;
	/**
	 * Set when the Facebook or Twitter button opens the message panel; read on submit to pick the
	 * default message and the target.
	 */
	private int 			photoPostMethod;
	private String 			photoPostMessage;
	private String 			photoPostUrl;
	/**
	 * Set by writeToFB just before the task starts and sent as the access_token parameter.
	 */
	private String 			photoFBToken;

	/**
	 * Filled by doAsyncCRUDCallback, which first resets all three to empty strings; used to build
	 * the contest email.
	 */
	private String mContestEmail;
	private String mContestSubject;
	private String mContestBody;

    private ImageView ivPhoto;
    /**
     * Options panel toggled by the share button and closed by back; postMsgLayout is the message
     * panel for Twitter and Facebook.
     */
    private ViewGroup shareLayout;
    private Animation animIn, animOut;
    private Animation animPopIn, animPopOut;
    private ViewGroup postMsgLayout;
    private ProgressBar mProgressBar;
    private ImageView shareBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Globals receives the application context before getAppContext reads it back; the flag
        // reset below keeps onResume from resuming a post left pending by an earlier instance.
        Globals.checkAppContext(this.getApplicationContext());
        context = Globals.getAppContext();

        // Hide android status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
    	// Initialize Twitter auth flag to false
    	FQUtils.setSharedPreference(context, "TWITTER_AUTH", false);
    }
    
    /**
     * Must run before the screen is usable, since it sets the content view and every view field
     * that the click handlers, onBackPressed and the query callback use. Only the exact string
     * "landscape" under "ORIENTATION" selects landscape; any other value, or none, selects
     * portrait.
     */
    public void init(ContentValues cv) {
    	FQUtils.logEvent(Log.WARN, "PhotoShareActivity", "init(CV)", "Enter");
    	
    	mCV = cv;
    	
		if ("landscape".equals(cv.getAsString("ORIENTATION"))) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
    	
        // The layout has to be set before the findViewById calls below, or they would return null.
        setContentView(R.layout.photo_share);        
        
        // Load animations
        animIn = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in);
        animOut = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out);
        animPopIn = AnimationUtils.loadAnimation(this, R.anim.popin);
        animPopOut = AnimationUtils.loadAnimation(this, R.anim.popout);

        // Views are looked up once here and shared by the click handler, back handling and the
        // upload task.
        shareLayout = (ViewGroup) findViewById(R.id.photoshare_options_layout);
        postMsgLayout = (ViewGroup) findViewById(R.id.photoshare_dialog_layout);
        mProgressBar = (ProgressBar) findViewById(R.id.photo_share_post_progress);
        
        shareBtn = (ImageView) findViewById(R.id.photoshare_share);
        // When visible, the panel slides out and is hidden; otherwise it is made visible first so
        // the slide-in animation can be seen.
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               	if (shareLayout.getVisibility() == View.VISIBLE) {
               		shareLayout.startAnimation(animOut);
               		shareLayout.setVisibility(View.GONE);
               	} else {
               		shareLayout.setVisibility(View.VISIBLE);
               		shareLayout.startAnimation(animIn); 
               	}
            }
        });

        // The query is keyed by the app id from the globals; the share button and the photo are
        // only shown from doAsyncCRUDCallback, so they appear once this query reports back.
        ContentValues cvDB = new ContentValues();
        cvDB.put("id", Globals.getGlobalInt("APP_GLOBALS", "APP_ID"));
    	
    	AsyncCRUD asyncCRUD = new AsyncCRUD(context, this, CRUD_ACTION.QUERY, QUERY_ID.GET_CAMCONTEST_INFO, cvDB);
    	asyncCRUD.run();
    }

    @Override
    public void init() {
    	FQUtils.logEvent(Log.WARN, "PhotoShareActivity", "init()", "Enter");
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	if (FQUtils.getSharedPreference(context, "TWITTER_AUTH", false)) {
        	FQUtils.setSharedPreference(context, "TWITTER_AUTH", false);

           	String authToken = FQUtils.getSharedPreference(context, "twitter_token", null);
           	String authSecret = FQUtils.getSharedPreference(context, "twitter_secret", null);
           	
           	if (!FQUtils.isStringEmpty(authToken) && !FQUtils.isStringEmpty(authSecret)) {
           		writeToTwitter();
           	}
        }  
    }
    
    @Override
    public void onPause() {
        super.onPause();  
    }
    
    @Override
    public void onDestroy() {
     	super.onDestroy();
    }

    @Override
    public void onBackPressed() {
		if (shareLayout.getVisibility() == View.VISIBLE) {
			shareLayout.startAnimation(animOut);
			shareLayout.setVisibility(View.GONE);
		} else {
			finish();
		}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {  
        Globals.getFacebook().authorizeCallback(requestCode, resultCode, data);
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One click handler for every share control, chosen by the clicked view's id; whichever branch
     * runs, the options panel is hidden at the end if it is still visible.
     */
    public void onClickPhotoShare(View v) {
    	// The Facebook and Twitter branches post nothing yet: they open the message panel with the
    	// matching icon and record the method, and the post happens on submit.
    	if (v.getId() == R.id.photoshare_facebook) {
    		// Hide the share options layout.
        	shareLayout.startAnimation(animOut);
        	shareLayout.setVisibility(View.GONE);

	    	ImageView ivDialogIcon = (ImageView) findViewById(R.id.photoshare_dialog_icon);
	    	ivDialogIcon.setImageDrawable(getResources().getDrawable(R.drawable.facebook_icon));
	    	
        	postMsgLayout.setVisibility(ViewGroup.VISIBLE);
        	postMsgLayout.startAnimation(animPopIn);   		
	    	
			photoPostMethod = POST_FACEBOOK;
    	} else if (v.getId() == R.id.photoshare_email) {
	    	// Sends the photo file as a stream with no recipient; the message/rfc822 type makes
	    	// email apps the handlers, and an alert is shown when none exists.
	    	FQUtils.writeToStats("view", "mobile", "photo", "share", "email");
	    	
	    	String filePath = mCV.getAsString("PATH");
	    	Intent sendIntent = new Intent();
	    	sendIntent.setAction(Intent.ACTION_SEND);
	    	sendIntent.setType("message/rfc822");
	    	sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
	
	    	try {
	    		startActivity(sendIntent);
	    	} catch (ActivityNotFoundException e) {
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	
	    		builder.setTitle(getString(R.string.photo_share_email_unavail_title));
	    		builder.setMessage(getString(R.string.photo_share_email_unavail_msg));
	    		builder.setCancelable(false);
	    		
	    		// The empty listener only lets the button dismiss the dialog, which cannot be
	    		// cancelled otherwise.
	    		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id) {
	    			}
	    	
	    		});
	    		
	    		AlertDialog alert = builder.create();	
	    		alert.show();
	    	}
    	} else if (v.getId() == R.id.photoshare_contest) {
	    	// Same as the email choice, plus the recipient, subject and body taken from the
	    	// contest query.
	    	FQUtils.writeToStats("view", "mobile", "photo", "share", "contest");

	    	String filePath = mCV.getAsString("PATH");
	    	Intent sendIntent = new Intent();
	    	sendIntent.setAction(Intent.ACTION_SEND);
	    	sendIntent.setType("message/rfc822");
	    	sendIntent.putExtra(Intent.EXTRA_SUBJECT, mContestSubject);
	        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ mContestEmail });
	        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
	        sendIntent.putExtra(Intent.EXTRA_TEXT, mContestBody);
	    	try {
	    		startActivity(sendIntent);
	    	} catch (ActivityNotFoundException e) {
	    		// No email app: the user is told, as for the email choice.
	    		FQUtils.alertUser(this, getString(R.string.photo_share_email_unavail_title), getString(R.string.photo_share_email_unavail_msg), false);
	    	}
    	} else if (v.getId() == R.id.photoshare_other) {
	    	// A chooser lets the user pick any app that accepts image/jpeg, with a fixed subject
	    	// and text.
	    	FQUtils.writeToStats("view", "mobile", "photo", "share", "other");

	    	String filePath = mCV.getAsString("PATH");
	    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
	    	sendIntent.setType("image/jpeg");
	    	sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Photo");
	    	
	        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
	        sendIntent.putExtra(Intent.EXTRA_TEXT, "Enjoy the photo");

	    	startActivity(Intent.createChooser(sendIntent, "Select how you want to share:"));
    	} else if (v.getId() == R.id.photoshare_twitter) {
    		// Hide the share options layout.
        	shareLayout.startAnimation(animOut);
        	shareLayout.setVisibility(View.GONE);

    		ImageView ivDialogIcon = (ImageView) findViewById(R.id.photoshare_dialog_icon);
	    	ivDialogIcon.setImageDrawable(getResources().getDrawable(R.drawable.twitter_icon));
	    	
        	postMsgLayout.setVisibility(ViewGroup.VISIBLE);
        	postMsgLayout.startAnimation(animPopIn);
        	
			photoPostMethod = POST_TWITTER;
    	} else if (v.getId() == R.id.photoshare_dialog_cancel) {
        	postMsgLayout.startAnimation(animPopOut);
        	postMsgLayout.setVisibility(ViewGroup.GONE);    		
    	} else if (v.getId() == R.id.photoshare_dialog_submit) {
    		EditText editText = (EditText)findViewById(R.id.photoshare_dialog_message);
    		String message = editText.getText().toString();
    		String url = "";
    		
    		if (FQUtils.isStringEmpty(message)) {
    			String locale = FQUtils.getSharedPreference(context, "LOCALE", "EN");
    			  
    			if (photoPostMethod == POST_TWITTER) {
    				message = Globals.getGlobalString("APP_GLOBALS", locale + "TWITTER_MSG");
    			} else if (photoPostMethod == POST_FACEBOOK) {
    				message = Globals.getGlobalString("APP_GLOBALS", locale + "FACEBOOK_MSG");
    				url = Globals.getGlobalString("APP_GLOBALS", locale + "FACEBOOK_URL");
    			}
    			
    			if (FQUtils.isStringEmpty(message)) {
    				message = Globals.getGlobalString("APP_GLOBALS", "APP_TITLE");
    			} 
    		}

    		// The check comes after defaulting, so an overlong default also raises the alert; the
    		// panel stays open so the text can be edited.
    		if (message.length() > MAX_MESSAGE_LENGTH) {
    			String titleText = getString(R.string.photoshare_dialog_title_text);
   				String msgText = getString(R.string.photoshare_dialog_limit_msg);
   		
   				FQUtils.alertUser(this, titleText, msgText, false);
    		} else {
        		postMsgLayout.startAnimation(animPopOut);
        		postMsgLayout.setVisibility(ViewGroup.GONE);

        		photoPostMessage = message;
        		photoPostUrl = url;

        		// If either stored token is null, the flag is set and the TwitterAuth activity is
        		// started, its class name being the PACKAGE_NAME global plus ".TwitterAuth";
        		// onResume resumes the post on return. Here null is tested, while onResume tests
        		// for empty strings.
        		if (photoPostMethod == POST_TWITTER) {
    				String authToken = FQUtils.getSharedPreference(context, "twitter_token", null);  
    				String authSecret = FQUtils.getSharedPreference(context, "twitter_secret", null);
    				
    				if (authToken == null || authSecret == null) {
    					// Store state to be able to continue the post once OAUTH completes
    					FQUtils.setSharedPreference(context, "TWITTER_AUTH", true);

                        Intent i = new Intent();
                        i.setClassName(context.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".TwitterAuth");
    
						startActivity(i);
    				} else {
    					writeToTwitter();
    				}
        		} else if (photoPostMethod == POST_FACEBOOK) {
        			// When Globals holds no bitmap, no bytes are built and the upload task posts
        			// nothing to Facebook.
        			if (photoByteArray == null) {
        				Bitmap fbBitmap = Globals.getPhotoShareBitmap();
        				
        				if (fbBitmap != null) {
        	    			final int width = fbBitmap.getWidth();
        	    			final int height = fbBitmap.getHeight();
        				
        					// The longer side becomes 720 and the other is scaled with integer
        					// division: 1920x1080 gives 720 by 1080*720/1920 = 405. A square such
        					// as 1000x1000 matches neither branch and becomes 720x720.
        					if (width > MAX_FACEBOOK_IMAGE_DIMENSION || height > MAX_FACEBOOK_IMAGE_DIMENSION) {
        						int newWidth = MAX_FACEBOOK_IMAGE_DIMENSION;
        						int newHeight = MAX_FACEBOOK_IMAGE_DIMENSION;
        			
        						if (width > height) {
        							newHeight = ( height * MAX_FACEBOOK_IMAGE_DIMENSION ) / width;
        						} else if (height > width) {
        							newWidth = ( width * MAX_FACEBOOK_IMAGE_DIMENSION ) / height;
        						}
        					
        						fbBitmap = Bitmap.createScaledBitmap(fbBitmap, newWidth, newHeight, true); 
        					}
        			
        					ByteArrayOutputStream stream = new ByteArrayOutputStream();
        					// PNG is lossless, so the quality value of 100 is ignored for this
        					// format.
        					fbBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        					photoByteArray = stream.toByteArray();
 
        					// A scaled copy is recycled once its PNG bytes are captured; the shared
        					// photo itself is still shown on this screen.
        					if (fbBitmap != Globals.getPhotoShareBitmap()) fbBitmap.recycle();
        				}
        			}
    		    	
	                // A restored saved session posts at once with its token. Otherwise authorize
	                // runs, and on completion the session is saved and the token from the result
	                // bundle is used; cancel and errors are only logged, and the prepared bytes
	                // stay in place for a retry.
	                Facebook facebook = Globals.getFacebook();
	               
	                if (!SessionStore.restore(facebook, context)) {		       
	                    // authorize needs the activity, taken from the clicked view; its result
	                    // comes back through onActivityResult.
	                    facebook.authorize((Activity)v.getContext(), Globals.getFacebookPermissions(), new Facebook.DialogListener() {
	                        public void onCancel() {
	                        	FQUtils.logEvent(Log.DEBUG, "PhotoShareActivity", "authorize::onCancel", "Enter");
	                        }
	                        
	                        public void onComplete(Bundle values) {
	                        	FQUtils.logEvent(Log.DEBUG, "PhotoShareActivity", "authorize::onComplete", "Enter");
	                         
	                            if (SessionStore.save(facebook, context)) {
	                            	SessionStore.setLocalVersion(context, 1);
	                            	
	                            	writeToFB(values.getString("access_token"));
	                            }
	                        }
	                  
	                        public void onError(DialogError e) {
	                        	FQUtils.logEvent(Log.DEBUG, "PhotoShareActivity", "authorize::onError", e.getMessage());
	                        }
	                       
	                        public void onFacebookError(FacebookError e) {
	                        	FQUtils.logEvent(Log.DEBUG, "PhotoShareActivity", "authorize::onFacebookError", e.getMessage());
	                        }
	                    });
	                } else {
	                	writeToFB(facebook.getAccessToken());
	                }
    			}
        	}
    	} 

    	// Runs after every branch, including clicks that match none of the ids.
    	if (shareLayout.getVisibility() == View.VISIBLE) {
			shareLayout.startAnimation(animOut);
			shareLayout.setVisibility(View.GONE);
		}
    }
    
    /**
     * Records the stat and starts the upload; the task reads the stored tokens and
     * photoPostMessage itself.
     */
    private void writeToTwitter() {
    	FQUtils.logEvent(Log.ERROR, "photoShareActivity", "writeToTwitter", "Enter");
    
    	FQUtils.writeToStats("view", "mobile", "photo", "share", "twitter");
    	
		new UploadPhotoTask().execute(POST_TWITTER);    	
    }
    
   /**
    * The token goes into a field before the task starts so the background thread can read it.
    */
   private void writeToFB(String accessToken) {
        this.photoFBToken = accessToken;
  
		FQUtils.writeToStats("view", "mobile", "photo", "share", "facebook");
		
		new UploadPhotoTask().execute(POST_FACEBOOK);
   }

/**
 * Inner class that reads the activity's fields. onPreExecute and onPostExecute run on the UI
 * thread and toggle the progress bar, while doInBackground does the network work.
 */
class UploadPhotoTask extends AsyncTask<Integer, Void, Void> {
       
   @Override
    protected void onPreExecute() {
   		if (mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);
    }

   @Override
    protected Void doInBackground(Integer... postMethod) {
           
 	   // The boxed argument is unboxed and compared with the int constants; any other value does
 	   // nothing.
 	   if (postMethod[0] == POST_TWITTER) {
            // Builds a twitter4j configuration from the app consumer key and secret plus the
            // user's stored access token and secret, then uploads the file at "PATH" with the
            // message as its text. A TwitterException is only printed, and the task still ends
            // normally.
            String consumerKey = Globals.getGlobalString("APP_GLOBALS", "TWITTER_KEY");
	        String consumerSecret = Globals.getGlobalString("APP_GLOBALS", "TWITTER_SECRET");
	    	String authToken = FQUtils.getSharedPreference(context, "twitter_token", null);  
	    	String authSecret = FQUtils.getSharedPreference(context, "twitter_secret", null);

	    	ConfigurationBuilder cb = new ConfigurationBuilder();
	        cb.setOAuthConsumerKey(consumerKey);
	        cb.setOAuthConsumerSecret(consumerSecret);
	        cb.setOAuthAccessToken(authToken);
	        cb.setOAuthAccessTokenSecret(authSecret);
	        
	        Configuration conf = cb.build();
	        OAuthAuthorization auth = new OAuthAuthorization(conf);
	        ImageUpload upload = new ImageUploadFactory(conf).getInstance(MediaProvider.TWITTER);
	        
	        String filePath = mCV.getAsString("PATH");
	        
	        try {
	        	upload.upload(new File(filePath) , photoPostMessage);
	        } catch (TwitterException e) {
	        	e.printStackTrace();
	        } 
 		} else if (postMethod[0] == POST_FACEBOOK) {
 			// Runs only with non-empty image bytes. Every parameter is passed as a byte array,
 			// with strings converted by getBytes in the platform default charset; the link is
 			// added only when a defaulted Facebook message came with a non-empty URL.
 			if (photoByteArray != null && photoByteArray.length > 0) {
	            AsyncFacebookRunner mAsyncFacebookRunner = new AsyncFacebookRunner(Globals.getFacebook());
	            Facebook facebook = Globals.getFacebook();
	            
	            Bundle params = new Bundle();
	
	            try {
	            	params.putByteArray("photo", photoByteArray);
	            	params.putByteArray("access_token", photoFBToken.getBytes());
	            	params.putByteArray("caption", photoPostMessage.getBytes());
	            	
	            	if (!FQUtils.isStringEmpty(photoPostUrl)) {
	            		params.putByteArray("link", photoPostUrl.getBytes());
	            	}
	            	
	            	// Blocking request made on the background thread; its response is only logged,
	            	// and failures are logged under their exception type.
	            	String postResponse = facebook.request("me/photos", params, "POST");
	            	FQUtils.logEvent(Log.INFO, "PhotoShareActivity", "UploadPhotoTask::doInBackground", "postResponse: " + postResponse);
	            } catch (FileNotFoundException ex) {
	            	FQUtils.logEvent(Log.INFO, "PhotoShareActivity", "UploadPhotoTask::doInBackground", "FileNotFoundException: " + ex.getMessage());
	            } catch (MalformedURLException ex) {
	            	FQUtils.logEvent(Log.INFO, "PhotoShareActivity", "UploadPhotoTask::doInBackground", "MalformedURLException: " + ex.getMessage());
	            } catch (IOException ex) {
		            FQUtils.logEvent(Log.INFO, "PhotoShareActivity", "UploadPhotoTask::doInBackground", "IOException: " + ex.getMessage());
	            }
 			}
 		}
          
        return null;
    }
    
   @Override
    protected void onPostExecute(Void unused) {
   		// Hides the bar whatever the upload's outcome.
   		if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);
    }
}

/**
 * Facebook request listener whose callbacks all only log the error or the response.
 */
public class PhotoUploadListener implements AsyncFacebookRunner.RequestListener {
        @Override
        public void onIOException(IOException e, Object state) {
        	FQUtils.logEvent(Log.ERROR, "PhotoShareActivity", "PhotoListener::onIOException", e.getMessage());
        }
 
        @Override
        public void onFileNotFoundException(FileNotFoundException e, Object state) {
 			FQUtils.logEvent(Log.ERROR, "PhotoShareActivity", "PhotoListener::onFileNotFoundException", e.getMessage());       	
        }
 
        @Override
        public void onMalformedURLException(MalformedURLException e, Object state) {
            FQUtils.logEvent(Log.ERROR, "PhotoShareActivity", "PhotoListener::onMalformedURLException", e.getMessage());        	
        }
 
        @Override
        public void onFacebookError(FacebookError e, Object state) {
            FQUtils.logEvent(Log.ERROR, "PhotoShareActivity", "PhotoListener::onFacebookError", e.getMessage());
        }

		@Override
		public void onComplete(String response, Object state) {
 		   FQUtils.logEvent(Log.DEBUG, "PhotoShareActivity", "PhotoListener::onComplete", "response: " + response);			
		}
    }

	@Override
	public boolean configure(int state) {
		return false;
	}

	@Override
	public void doAsyncCRUDCallback(QUERY_ID queryId, Cursor c, ContentValues cv) {
		switch (queryId) {
			case GET_CAMCONTEST_INFO :
				mContestEmail = "";
				mContestSubject = "";
				mContestBody = "";

		   		if (c.getCount() > 0) {
		   			c.moveToFirst();
					
		   			// Only the first row is read, and a contest counts only when CONTEST_ENABLED
		   			// is 1.
		   			if (c.getInt(c.getColumnIndex("CONTEST_ENABLED")) == 1) {
		   				String contestTimeRange   	  = c.getString(c.getColumnIndex("CONTEST_TIME_RANGES"));
		   				String contestButton      	  = c.getString(c.getColumnIndex("CONTEST_BUTTON"));
		   				mContestEmail             = c.getString(c.getColumnIndex("CONTEST_EMAIL"));
		   				mContestSubject           = c.getString(c.getColumnIndex("CONTEST_SUBJECT"));
		   				mContestBody			  = c.getString(c.getColumnIndex("CONTEST_BODY"));
		           			
		   				boolean isInContestRange = false;
		   				
		           		// CONTEST_TIME_RANGES is parsed as a JSON array of objects with "start"
		           		// and "end" strings in the yyyy-MM-dd'T'HH:mm:ssZ pattern, whose zone
		           		// needs an offset such as +0000. Bounds are inclusive, the first matching
		           		// range ends the loop, and entries with an empty bound are skipped. A JSON
		           		// or parse error stops the search with no match, and an empty range string
		           		// leaves the button hidden even when the contest is enabled.
		           		if (!FQUtils.isStringEmpty(contestTimeRange)) {  
		           			Date nowDttm = new Date();
		           			Date startDttm = new Date();
		           			Date endDttm = new Date();
		   					SimpleDateFormat sdfAPI = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		   				
		   					try {
		   						JSONArray jsonArray = new JSONArray(contestTimeRange);
		           			
		   						for (int i = 0; i < jsonArray.length(); i++) {
		   							JSONObject jsonObj = (JSONObject)jsonArray.get(i);
		       					
		   							String startStr = (String) jsonObj.get("start");
		   							String endStr   = (String) jsonObj.get("end");
		       			
		   							if (!FQUtils.isStringEmpty(startStr) && !FQUtils.isStringEmpty(endStr)) {
		   								startDttm = sdfAPI.parse(startStr);
		   								endDttm = sdfAPI.parse(endStr);
		       					
		   								if (nowDttm.getTime() >= startDttm.getTime() && nowDttm.getTime() <= endDttm.getTime()) {
		   	           						isInContestRange = true;
		   	           						break;
		   								}
		   							}	
		   						}
		   					} catch (JSONException jex) {
		           	
		   					} catch (ParseException pex) {
		           	
		   					}
		           		} 
		           		
		           		// Setup the message contest button and text
		           		if (isInContestRange) {
		           			// The layout's own button text is kept unless CONTEST_BUTTON is
		           			// non-empty.
		           			Button btnContest = (Button) findViewById(R.id.photoshare_contest);
		           			if (!FQUtils.isStringEmpty(contestButton)) {
		           				btnContest.setText(contestButton);
		           			}
		           			btnContest.setVisibility(View.VISIBLE);
		           		}
		           	}
		   		}
		   		
	    		// Reached for every result of this query, so the share button and photo appear
	    		// even without a contest.
	    		shareBtn.setVisibility(View.VISIBLE);

	    		FQUtils.logEvent(Log.WARN, "PhotoShareActivity", "onCreate", "Display framed photo");
		    	ivPhoto = (ImageView) findViewById(R.id.photoshare_image);
		    	ivPhoto.setImageBitmap(Globals.getPhotoShareBitmap());		   		
				
				break;
		}
	}

		
}
