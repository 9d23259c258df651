/*
 * Shows the details of one page. init(Bundle) reads the page id and header text or icon from its
 * parameters, then starts a detail query and a media query whose results both return through
 * doAsyncCRUDCallback. A media result starts a third query for photos, so the callback runs a
 * chain: GET_PAGE_DETAIL fills the title and HTML description, GET_PAGE_MEDIA sets up the video
 * thumbnail and its click, and GET_PAGE_PHOTOS decides whether the cover flow shows the global
 * event media list that onCreate empties. A Twitter post goes from onResume, when an auth flag is
 * set, to tweetMsg's pop-in dialog, and then to onClickEventDialog, which sends the edited text
 * off the UI thread.
 */
package com.miretra.api.components;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretra.api.BannerImageView;
import com.miretra.api.CoverFlow;
import com.miretra.api.EventMedia;
import com.miretra.api.FQUtils;
import com.miretra.api.MireTraActivity;
import com.miretra.api.Feature;
import com.miretra.api.Globals;
import com.miretra.api.ImageAdapter;
import com.miretra.api.ImageHelper;
import com.miretra.api.R;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUDCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class PageDetailsActivity extends MireTraActivity implements AsyncCRUDCallback, DialogInterface.OnClickListener{
	
	/**
	 * Application context from Globals, used for the async queries, shared preferences and the
	 * cover flow's video intent, which therefore needs FLAG_ACTIVITY_NEW_TASK.
	 */
	private Context context;
	private BannerImageView bannerView;
	
	//instance variables
	private int mEventId;
	/**
	 * eventTitle and eventPlace start as empty strings in onCreate, and eventTitle is replaced by
	 * the TITLE column when the detail query returns a row.
	 */
	private String eventTitle, eventDate, eventPlace;
	/**
	 * Patterns come from string resources, and onCreate pins the two "et" formatters to
	 * Canada/Eastern and the "pt" formatter to Canada/Pacific.
	 */
	private SimpleDateFormat etDateSdf,etTimeSdf,ptTimeSdf;
	private Bundle mParams; 
	/**
	 * Assigned only when the detail query returns a row, and tweetMsg reads its message and URL.
	 */
	private TwitterButton twitterBtn;
	private FacebookButton facebookBtn;
	private Animation animPopIn,animPopOut;
	private ArrayList<EventMedia> mEventMediaList;
	/**
	 * Post dialog that tweetMsg shows with animPopIn and onClickEventDialog hides with animPopOut.
	 */
	private ViewGroup postMsgLayout;
	private CoverFlow mCoverFlow;
	private ImageView mVideoIcon;
	/**
	 * Read in onCreate from the APP_GLOBALS flag USE_ET_PT_TIMEZONES.
	 */
	boolean mUsePTTimeZone;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Globals.checkAppContext(getApplicationContext()); 
		context = Globals.getAppContext();
		
		setContentView(R.layout.event_detail_layout);
		etDateSdf = new SimpleDateFormat(getString(R.string.et_date_format));
		etTimeSdf = new SimpleDateFormat(getString(R.string.et_time_format));
		ptTimeSdf = new SimpleDateFormat(getString(R.string.pt_time_format));
		// The zones are set after construction, so formatted times come out in Eastern or Pacific
		// time instead of the device zone.
		etDateSdf.setTimeZone(TimeZone.getTimeZone("Canada/Eastern") );
		etTimeSdf.setTimeZone(TimeZone.getTimeZone("Canada/Eastern") );
		ptTimeSdf.setTimeZone(TimeZone.getTimeZone("Canada/Pacific") );
		mUsePTTimeZone = Globals.getGlobalBool("APP_GLOBALS", "USE_ET_PT_TIMEZONES");

		bannerView = new BannerImageView(this);
		FrameLayout bannerLayout = (FrameLayout) findViewById(R.id.lower_banner_layout);
		bannerLayout.addView(bannerView);
		
		// find the coverflow
	    mCoverFlow = (CoverFlow) findViewById(R.id.event_gallery);
	    
	    // The existing global list is cleared in place so every holder of it sees it empty, and a
	    // new list is created only when none exists yet.
	    if (Globals.getEventMediaList() != null)
	    	Globals.getEventMediaList().clear();
	    else
	    	Globals.setEventMediaList(new ArrayList<EventMedia>());
	    
	    // animation
	    animPopIn = AnimationUtils.loadAnimation(this, R.anim.popin);
		animPopOut = AnimationUtils.loadAnimation(this, R.anim.popout);
		
		postMsgLayout = (ViewGroup) findViewById(R.id.event_dialog_layout);

		eventTitle="";
		eventPlace="";
	}
	
	@Override
	public void onRestart() {
		super.onRestart();

		FQUtils.logEvent(Log.WARN, "DetailsActivity", "onRestart", "Enter");
	}

	/**
	 * Uses context, so it depends on onCreate having run first. A missing "ID" gives page id 0.
	 */
	public void init(Bundle params){
		mParams = params;
		mEventId = params.containsKey("ID") ? params
				.getInt("ID") : 0;
		
		// These values (app id and page id) go to both the detail and the media query started
		// below; their cursors arrive in doAsyncCRUDCallback, and the media branch passes the same
		// values on to the photo query.
		ContentValues cvDB = new ContentValues();
		cvDB.put("id", Globals.getGlobalInt("APP_GLOBALS", "APP_ID"));
		cvDB.put("page_id", mEventId);
		
		Feature listFeature = Globals.getAppFeature("page-list");
		//test to see if the Intent params contain any data variables
		TextView tvTitle = (TextView)findViewById(R.id.title);
		// Caller-supplied BUTTON_TEXT and BUTTON_ICON_BITMAP override the default title string and
		// the "page-list" feature's icon.
		if( params.containsKey("BUTTON_TEXT") ){
			tvTitle.setText(params.getString("BUTTON_TEXT"));
		}else{
			tvTitle.setText(R.string.event_title);
		}
		ImageView ivIcon = (ImageView)findViewById(R.id.title_icon);
		if( params.containsKey("BUTTON_ICON_BITMAP") ){
			ivIcon.setImageBitmap( (Bitmap)params.get("BUTTON_ICON_BITMAP"));
		}else{
			ivIcon.setImageResource(listFeature.getIconResId());
		}
		
		//execute the async query to get the page detail data
		new AsyncCRUD(context, this, AsyncCRUD.CRUD_ACTION.QUERY, AsyncCRUD.QUERY_ID.GET_PAGE_DETAIL, cvDB).run();
		
		//execute the async query to get the page media
		new AsyncCRUD(context, this, AsyncCRUD.CRUD_ACTION.QUERY, AsyncCRUD.QUERY_ID.GET_PAGE_MEDIA, cvDB).run();
		
		//write the view page detail stats entry
		FQUtils.writeToStats("view", "mobile", "detail", String.valueOf(mEventId));
	}
 

	@Override
	public void onStart() {
		super.onStart();

		FQUtils.logEvent(Log.WARN, "DetailsActivity", "onStart", "Enter");
		// Banner rotation runs only while the activity is visible, and onStop stops it.
		bannerView.startBanners();
	}
		

	@Override
	public void onResume() {
		super.onResume();
		
		//detect a Twitter auth request
    	if( FQUtils.getSharedPreference(context,"TWITTER_AUTH",false) ){
    		// The flag is cleared before tweeting so a later resume does not reopen the dialog,
    		// and the dialog opens only when both a saved token and a saved secret are non-empty.
    		FQUtils.setSharedPreference(context, "TWITTER_AUTH", false);
    		
    		String authToken = FQUtils.getSharedPreference(context,"twitter_token",null);
    		String authSecret = FQUtils.getSharedPreference(context,"twitter_secret", null);
    		if(!FQUtils.isStringEmpty(authToken) && !FQUtils.isStringEmpty(authSecret)){
    			tweetMsg();
    		}
    	}	
	}

	@Override
	public void onStop() {
		super.onStop();

		FQUtils.logEvent(Log.WARN, "DetailsActivity", "onStop", "Enter");
		bannerView.stopBanners();
	}
	
	 @Override
	    public void onDestroy() {
	    	super.onDestroy();
	    	
	    	//write the end stats record
	    	FQUtils.writeToStats("end", "mobile", "detail", String.valueOf(mEventId));
	    }
	
	@Override
	public boolean configure(int res_id) {
		return false;
	}
	

	@Override
	public void init() {
	}
	
	/**
	 * A null cursor is ignored. Otherwise the cursor is handled by query id and closed after the
	 * switch, so no branch may keep it for later use.
	 */
	public void doAsyncCRUDCallback(AsyncCRUD.QUERY_ID queryId, Cursor qryResult, ContentValues cv){
		FQUtils.logEvent(Log.DEBUG, "DetailsActivity", "doAsyncCRUDCallback", "queryId: " + queryId);  
		
		if( qryResult != null){
			
			switch (queryId){
				case GET_PAGE_DETAIL:
					
					// An empty detail result leaves the title, the description and the share
					// buttons untouched.
					if (qryResult.moveToFirst()){ 
	        		TextView tvHeadingTitle = (TextView)findViewById(R.id.detail_heading_title);
	        		eventTitle = qryResult.getString(qryResult.getColumnIndex("TITLE"));
	        		tvHeadingTitle.setText(eventTitle);
	        		
	        		String descText = qryResult.getString(qryResult.getColumnIndex("DESCRIPTION"));
	                WebView wvDescription = (WebView)findViewById(R.id.event_info);
				  
	                // The HTML is URL-encoded and the encoder's '+' signs are then turned back
	                // into spaces, since loadData would show them literally. For example "a b"
	                // becomes "a+b" and then "a b", while a real '+' was already encoded as "%2B".
	                // An empty description leaves the WebView as it was.
	                if (!FQUtils.isStringEmpty(descText)) {
	                	String wvHtml = "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><body>"+descText+"</body></html>";
	    				try {
	    					wvDescription.loadData(URLEncoder.encode(wvHtml, "utf-8").replaceAll("\\+", " "),"text/html", "utf-8");
	    				} catch (UnsupportedEncodingException e) {
	    					e.printStackTrace();
	    				}
	                }
	                	
	                ((ImageView)findViewById(R.id.add_to_calendar)).setVisibility(View.GONE);
	        		
	        		// The share buttons are looked up only here, so tweetMsg depends on a detail
	        		// row having arrived.
	        		twitterBtn=(TwitterButton)findViewById(R.id.twitter_post);
	                facebookBtn=(FacebookButton)findViewById(R.id.facebook_post);
	                
	                String lang = FQUtils.getSharedPreference(context,"LOCALE", "EN");
	                tvHeadingTitle.getText().toString();
				}
					break;	
					
			// Whenever a media cursor arrives, the photo query is started afterwards with the same
			// ContentValues, so GET_PAGE_PHOTOS follows this case.
			case GET_PAGE_MEDIA:
				
				final ImageView ivVideoIcon = (ImageView)findViewById(R.id.event_video_icon);
					if( qryResult.getCount()>0 ){
						qryResult.moveToFirst();
						// Only the first media row is read for the video thumbnail and URL.
						final String thumbUrl = qryResult.getString(qryResult.getColumnIndex("VID_THUMB"));
						
						if( !FQUtils.isStringEmpty(thumbUrl) ){
							
							//put the heavyweight video thumbnail bitmap creation on its own thread
							new Thread(new Runnable(){
								public void run(){
										// Fetching the thumbnail and overlaying the play button
										// run on a worker thread, with the page id from cv. The
										// result is posted back so the ImageView is changed only
										// on the UI thread, and a null bitmap leaves the icon as
										// it was.
										Bitmap bitmap = ImageHelper.addPlayButton(ImageHelper.getThumbnailBitmap(thumbUrl,cv.getAsInteger("page_id")),
												BitmapFactory.decodeResource(context.getResources(),R.drawable.playbutton));
										ivVideoIcon.post(new Runnable(){
											public void run(){
												if(bitmap!=null)
													ivVideoIcon.setImageBitmap(bitmap);
											}
										});
										
								}}).start();
						}else{
							ivVideoIcon.setVisibility(View.GONE);
						}
						
						final String videoUrl = qryResult.getString(qryResult.getColumnIndex("VID_URL"));
						
						// The video icon becomes clickable only when VID_URL is non-empty, and
						// each click writes a "video" stats row before opening the URL with
						// ACTION_VIEW.
						if( !FQUtils.isStringEmpty(videoUrl) ){
							ivVideoIcon.setOnClickListener( new View.OnClickListener(){
								
								public void onClick(View v){
									//write the media play stats
									FQUtils.writeToStats("view", "mobile", "detail", String.valueOf(mEventId),"video");
	   						    	Intent videoIntent = new Intent(Intent.ACTION_VIEW);
							    	videoIntent.setData(Uri.parse(videoUrl));
							    	startActivity(videoIntent);
							    	
								}}
							);
						}
					}else{
						//hide the video icon
						ivVideoIcon.setVisibility(View.GONE);
					}
					
					//execute the async query to get the page  photos as cursor records
					new AsyncCRUD(context, this, AsyncCRUD.CRUD_ACTION.QUERY, AsyncCRUD.QUERY_ID.GET_PAGE_PHOTOS, cv).run();
					break;

					
			case GET_PAGE_PHOTOS:
				
				ImageView ivIcon = (ImageView)findViewById(R.id.event_video_icon);
		    		// One media item is enough when the video icon is not shown, but two are
		    		// needed when it is. For example, one item with a visible icon keeps the cover
		    		// flow hidden, and the same one item with the icon gone shows it.
		    		boolean showCoverFlow = false;
		    		
		    		if (Globals.getEventMediaList().size()>0) {
		        		if (!ivIcon.isShown()) {
		        			
		        			showCoverFlow=true;
		        			
		        		}else{
		        			// coverflow photos to show
		        			if (Globals.getEventMediaList().size()>1) {
		        				showCoverFlow=true;
		        			}
		        		}
		        		
		    		}
		    		if(showCoverFlow){
		    			// set the adapter on the CoverFlow
		        		ImageAdapter coverImageAdapter = new ImageAdapter(Globals.getAppContext());
		        		mCoverFlow.setAdapter(coverImageAdapter);
		        		// The negative spacing makes neighbouring cover images overlap.
		        		mCoverFlow.setSpacing(-25);
		        		mCoverFlow.setSelection(0, true);
		        		mCoverFlow.setAnimationDuration(1000);
		        		
		                
		                // open the clicked media item
		        		mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		                  @Override
		                  public void onItemClick(AdapterView<?> parent,
		                      View view, int position, long id) {
		                  	// The clicked position indexes the global list directly, so the
		                  	// adapter's items must keep that list's order.
		                  	EventMedia eventMedia = Globals.getEventMediaList().get(position);
		                    if("video".equals(eventMedia.getMime())){
		                    		Intent videoIntent = new Intent(Intent.ACTION_VIEW);
		                    		videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                    		videoIntent.setData(Uri.parse(eventMedia.getMediaUrl()));
		                    		context.startActivity(videoIntent);
		                    }else if("photo".equals(eventMedia.getMime())){
		                    	Intent intent = new Intent();  
		       					// Opens "<PACKAGE_NAME>.PhotoViewer" with the same extras
		       					// PhotoViewActivity.init reads, and turns its caching off. Items
		       					// whose mime is neither "video" nor "photo" do nothing.
		       					intent.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS","PACKAGE_NAME")+".PhotoViewer");  
		       					intent.putExtra("IMAGE_URL",eventMedia.getMediaUrl());
		       					intent.putExtra("IMAGE_WIDTH",eventMedia.getWidth());
		       					intent.putExtra("IMAGE_HEIGHT",eventMedia.getHeight());
		       					intent.putExtra("IMAGE_CACHE",false);
		       					startActivity(intent);
		                    }
		                  }
		                });
		        		
		        		mCoverFlow.setVisibility(View.VISIBLE);
		    		}else{
		    			mCoverFlow.setVisibility(View.GONE);
		    		}
				break;
				
			default:
			}
        	
        	if( !qryResult.isClosed()) qryResult.close();
 		}
	}
	
	public void onClick(DialogInterface dialog, int which) {
	}
	
	
	/**
	 * The message is the button's message followed directly by its URL, with no separator, and the
	 * user can edit it in the dialog before submitting.
	 */
	public void tweetMsg(){
		String message = twitterBtn.getMessage() + twitterBtn.getUrl();
		 ImageView ivDialogIcon = (ImageView)findViewById(R.id.event_dialog_icon);
		 Drawable twitterDrawable = getResources().getDrawable(R.drawable.twitter_icon);
		 ivDialogIcon.setImageDrawable(twitterDrawable);
		 EditText tvMessage = (EditText)findViewById(R.id.event_dialog_message);
		 tvMessage.setText(message);
		 postMsgLayout.setVisibility(View.VISIBLE);	
		 postMsgLayout.startAnimation(animPopIn);
	}
	
/**
 * Both buttons hide the dialog. Cancel does nothing else, while submit combines the app's consumer
 * key and secret with the user's saved token and secret and posts the edited text.
 */
public void onClickEventDialog(View v){
		
	    	// The pop-out animation starts before the view is hidden.
	    	postMsgLayout.startAnimation(animPopOut);
	    	postMsgLayout.setVisibility(View.GONE);
	    	
			switch (v.getId()){
				case R.id.event_dialog_cancel:
				//nothing to do 
					break;
				case R.id.event_dialog_submit:
					
						String consumerKey = Globals.getGlobalString("APP_GLOBALS", "TWITTER_KEY");
						String consumerSecret = Globals.getGlobalString("APP_GLOBALS", "TWITTER_SECRET");
						String authToken = FQUtils.getSharedPreference(context,"twitter_token",null);
			    		String authSecret = FQUtils.getSharedPreference(context,"twitter_secret", null);
						
						// Updating twitter status
						final Twitter twitter = new TwitterFactory().getInstance();
						AccessToken accessToken = new AccessToken(authToken, authSecret);
						twitter.setOAuthConsumer(consumerKey, consumerSecret);
						twitter.setOAuthAccessToken(accessToken);
						EditText tvMessage = (EditText)findViewById(R.id.event_dialog_message);
						final String message = tvMessage.getText().toString();
						//put the network call on its own thread, off the UI thread
						new Thread(new Runnable(){
							// updateStatus is a network call, so it runs on its own thread.
							public void run(){
								try {
									// A failure is only printed and the user is not told.
									twitter.updateStatus(message);
								} catch (TwitterException e) {
									e.printStackTrace();
								}
							}}).start();
						break;
					
			}
    }
 
}
