/*
 * Runs a check-in screen. init(Bundle) starts an asynchronous GET_CHECKIN_INFO query, and
 * doAsyncCRUDCallback reads the returned row to decide whether the current time falls inside a
 * configured check-in window. It then renders the action button, the share checkbox and a WebView
 * message to match. Clicking the button toggles the persisted CHECKIN_STATE, which starts or stops
 * the post and refresh services. The identity sent to those services is either a hex MD5 of a
 * device id (anonymous) or a Facebook id from a restored or newly authorized session. The
 * CHECKIN_SHARE, CHECKIN_STATE and CHECKIN_FBID preferences carry the user's state across visits,
 * while mServiceParams gathers the intervals and identity handed to the services.
 */
package com.miretra.api.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.miretra.api.BannerImageView;
import com.miretra.api.FQUtils;
import com.miretra.api.MireTraActivity;
import com.miretra.api.Feature;
import com.miretra.api.Globals;
import com.miretra.api.R;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUDCallback;
import com.miretra.async.AsyncUpdate;
import com.miretra.async.AsyncUpdateCallback;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both async callback interfaces; only the CRUD callback does work, the update callback
 * is empty.
 */
public class CheckinActivity extends MireTraActivity implements AsyncCRUDCallback, AsyncUpdateCallback {

	private BannerImageView bannerView;
	/**
	 * Launch bundle given to init(Bundle). It is stored before the query starts so the callback
	 * can read BUTTON_TEXT and BUTTON_ICON_BITMAP from it.
	 */
	private Bundle mParams;

	private LocationManager mLocMgr;

	private Button btCheckinAction;
	private CheckBox cbCheckinShare;
	private WebView wvCheckinMsg;

	/**
	 * These message strings come from the query row and are wrapped by FQUtils.makeWebViewHtml
	 * before being loaded into the WebView.
	 */
	private String checkinUnavail;
	private String notCheckedIn;
	private String checkinAnon;
	private String checkinFacebook;
	private String checkinFacebookShareMsg;
	private String checkinFacebookShareUrl;
	private String checkinFBID;
	/**
	 * Mirrors the CHECKIN_STATE preference: 0 means not checked in, 1 means checked in.
	 * onClickCheckin re-reads the preference instead of trusting this field.
	 */
	private int checkinState;
	/**
	 * 1 shares via Facebook and 0 checks in anonymously. It defaults to 1 when no preference has
	 * been saved.
	 */
	private int checkinShare;
	/**
	 * One Bundle is reused for every check-in. The callback adds the intervals and lifetime, and
	 * finishUserCheckin adds identityId, identitySource and share. Keys are overwritten as they
	 * are set and are never cleared in this class.
	 */
	private Bundle mServiceParams;
	private Context appContext;

	@Override
	public void onCreate(Bundle instance) {
		super.onCreate(instance);

		Globals.checkAppContext(this.getApplicationContext());
		this.appContext = Globals.getAppContext();
		this.setContentView(R.layout.checkin_layout);

		// The banner is added in code to lower_banner_layout and rotates only between onStart and
		// onStop.
		bannerView = new BannerImageView(this);
		FrameLayout bannerLayout = (FrameLayout) findViewById(R.id.lower_banner_layout);
		bannerLayout.addView(bannerView);

		mLocMgr = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);

		cbCheckinShare = (CheckBox)findViewById(R.id.checkin_share_checkbox);
		btCheckinAction = (Button)findViewById(R.id.checkin_action_button);
		wvCheckinMsg = (WebView)findViewById(R.id.checkin_state_message);
		// Each toggle is persisted at once. The listener also fires on programmatic setChecked
		// calls, which is why the callback restores the saved value after forcing a tick.
		cbCheckinShare.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					checkinShare = 1;
					FQUtils.setSharedPreference(appContext, "CHECKIN_SHARE", 1);
				} else {
					checkinShare = 0;
					FQUtils.setSharedPreference(appContext, "CHECKIN_SHARE", 0);
				}
			}
		});

		// Starts empty; only the query callback and finishUserCheckin fill it.
		mServiceParams = new Bundle();

		// This "view" stat pairs with the "end" stat written in onDestroy.
		FQUtils.writeToStats("view", "mobile", "checkin");
	}

	@Override
	public void onStart() {
		super.onStart();
		bannerView.startBanners();
	}

	@Override
	public void onStop() {
		super.onStop();
		bannerView.stopBanners();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		FQUtils.writeToStats("end", "mobile", "checkin");
	}

	@Override
	public void init() {
	}

	/**
	 * Stores the launch params, then queries the check-in configuration for this app id; the
	 * result is delivered through doAsyncCRUDCallback.
	 */
	public void init(Bundle params) {

		FQUtils.logEvent(Log.INFO, "CheckinActivity", "init", "Enter");

		mParams = params;

		ContentValues cvDB = new ContentValues();
		cvDB.put("id", Globals.getGlobalInt("APP_GLOBALS", "APP_ID"));

		AsyncCRUD ac = new AsyncCRUD(appContext, this,
				AsyncCRUD.CRUD_ACTION.QUERY, AsyncCRUD.QUERY_ID.GET_CHECKIN_INFO, cvDB);
		ac.run();
	}

	@Override
	public boolean configure(int res_id) {
		return false;
	}

	@Override
	public void doAsyncCRUDCallback(AsyncCRUD.QUERY_ID queryId, Cursor qryResult, ContentValues cv) {

		// When the cursor is null nothing on screen is updated. Otherwise only the first row is
		// read.
		if (qryResult != null) {
			qryResult.moveToFirst();

			switch (queryId) {
			case GET_CHECKIN_INFO:

				Feature infoFeature = Globals.getAppFeature("checkin");

				Resources res = appContext.getResources();

				String checkinTimeRange = qryResult.getString(qryResult.getColumnIndex("CHECKIN_TIME_RANGES"));

				this.checkinUnavail = qryResult.getString(qryResult.getColumnIndex("UNAVAILABLE"));
				this.notCheckedIn = qryResult.getString(qryResult.getColumnIndex("NOT_CHECKED_IN"));
				this.checkinAnon = qryResult.getString(qryResult.getColumnIndex("ANONYMOUS_MSG"));
				this.checkinFacebook = qryResult.getString(qryResult.getColumnIndex("FACEBOOK_MSG"));
				this.checkinFacebookShareMsg = qryResult.getString(qryResult.getColumnIndex("FACEBOOK_SHARE_MSG"));
				this.checkinFacebookShareUrl = qryResult.getString(qryResult.getColumnIndex("FACEBOOK_SHARE_URL"));

				// The intervals and lifetime are copied into mServiceParams so they reach both
				// services inside the checkinBundle extra.
				mServiceParams.putInt("MOVING_INTERVAL", qryResult.getInt(qryResult.getColumnIndex("MOVING_INTERVAL")));
				mServiceParams.putInt("STATIONARY_INTERVAL", qryResult.getInt(qryResult.getColumnIndex("STATIONARY_INTERVAL")));
				mServiceParams.putInt("LIFETIME", qryResult.getInt(qryResult.getColumnIndex("CHECKIN_LIFETIME")));

				TextView tvTitle = (TextView) findViewById(R.id.title);

				ImageView ivIcon = (ImageView) findViewById(R.id.title_icon);

				// Set FeatureSelector button name
				if (mParams.containsKey("BUTTON_TEXT")) {
					tvTitle.setText(mParams.getString("BUTTON_TEXT"));
				} else {
					tvTitle.setText(infoFeature.getNameResId());
				}

				// Set FeatureSelector button icon
				if (mParams.containsKey("BUTTON_ICON_BITMAP")) {
					ivIcon.setImageBitmap((Bitmap) mParams.get("BUTTON_ICON_BITMAP"));
				} else {
					ivIcon.setImageResource(infoFeature.getIconResId());
				}

				boolean isInCheckinRange = false;

				// Defaults when no preference has been saved: share on (1), not checked in (0).
				checkinShare = FQUtils.getSharedPreference(appContext, "CHECKIN_SHARE", 1);
				checkinState = FQUtils.getSharedPreference(appContext, "CHECKIN_STATE", 0);
				checkinFBID = FQUtils.getSharedPreference(appContext, "CHECKIN_FBID", null);

				// Check whether now falls within one of the check-in time ranges
				if (!FQUtils.isStringEmpty(checkinTimeRange)) {

					Date nowDttm = new Date();
					Date startDttm = new Date();
					Date endDttm = new Date();

					JSONArray jsonArray = null;
					JSONObject jsonObj = null;

					String startStr;
					String endStr;

					// The trailing Z in the pattern expects a numeric zone offset such as +0100,
					// so a value ending in a letter zone fails to parse.
					SimpleDateFormat sdfAPI = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

					// A JSON or parse error abandons the remaining entries. Because a match breaks
					// out first, any error leaves the screen in the unavailable state. An empty
					// range string also counts as unavailable.
					try {
						jsonArray = new JSONArray(checkinTimeRange);

						for (int i = 0; i < jsonArray.length(); i++) {

							jsonObj = (JSONObject) jsonArray.get(i);

							startStr = (String) jsonObj.get("start");
							endStr = (String) jsonObj.get("end");

							// An entry with an empty start or end is skipped rather than treated
							// as open-ended.
							if (FQUtils.isStringEmpty(startStr) ||
									FQUtils.isStringEmpty(endStr))
								continue;

							startDttm = sdfAPI.parse(startStr);
							endDttm = sdfAPI.parse(endStr);

							// Both ends are inclusive in milliseconds, so a time exactly equal to
							// end still counts. The first matching entry wins.
							if (nowDttm.getTime() >= startDttm.getTime() &&
									nowDttm.getTime() <= endDttm.getTime()) {

								isInCheckinRange = true;
								break;
							}
						}
					} catch (JSONException ee) {} catch (ParseException e) {}
				}

				if (!isInCheckinRange) {
					// The forced tick is not the user's choice, so the saved one is kept.
					int userShare = checkinShare;
					this.cbCheckinShare.setChecked(true);
					// setChecked(true) fired the listener, which set checkinShare and the
					// preference to 1. These two lines put back the user's saved value.
					checkinShare = userShare;
					FQUtils.setSharedPreference(appContext, "CHECKIN_SHARE", userShare);
					// With the checkbox locked and the button gone, no check-in can start while
					// outside every window.
					this.cbCheckinShare.setClickable(false);
					this.btCheckinAction.setVisibility(View.GONE);
					this.wvCheckinMsg.loadDataWithBaseURL(null, FQUtils.makeWebViewHtml(checkinUnavail), "text/html", "utf-8", null);

					// check-in is unavailable: shut down the checkin services if the user is still checked in
					if (checkinState == 1) {
						// Uses the intent stored when the service was started. Otherwise it builds
						// one from the package name plus class name, but only when FQUtils reports
						// that service as running.
						Intent i = Globals.getCheckinPostServiceIntent();
						if (i == null) {
							String className = Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".CheckinPostService";
							if (FQUtils.isServiceRunning(className)) {

								i = new Intent();
								i.setClassName(this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".CheckinPostService");
							}
						}
						if (i != null) stopService(i);

						i = Globals.getCheckinRefreshServiceIntent();
						if (i == null) {
							String className = Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".CheckinRefreshService";
							if (FQUtils.isServiceRunning(className)) {

								i = new Intent();
								i.setClassName(this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".CheckinRefreshService");
							}
						}
						if (i != null) stopService(i);

						// The services are stopped, so the saved state is checked out too.
						checkinState = 0;
						FQUtils.setSharedPreference(appContext, "CHECKIN_STATE", 0);
					}

					// Leaves the switch and skips the normal state rendering; the cursor is still
					// closed below.
					break; // out of check-in
				}

				// Syncs the checkbox to the saved choice. The listener fires and writes the same
				// value back.
				if (checkinShare == 0) {
					this.cbCheckinShare.setChecked(false);
				} else {
					this.cbCheckinShare.setChecked(true);
				}

				// Check-in is available: show the current check-in state
				if (checkinState == 0) {

					// Not checked-in
					this.btCheckinAction.setBackgroundColor(res.getColor(R.color.FQ_GREEN));
					this.btCheckinAction.setText(res.getString(R.string.checkin));
					this.cbCheckinShare.setClickable(true);

					this.wvCheckinMsg.loadDataWithBaseURL(null, FQUtils.makeWebViewHtml(notCheckedIn), "text/html", "utf-8", null);

				} else {

					// Currently checked-in
					this.btCheckinAction.setBackgroundColor(res.getColor(R.color.FQ_RED));
					this.btCheckinAction.setText(res.getString(R.string.checkout));
					this.cbCheckinShare.setClickable(false);

					// check-in anonymously
					if (this.checkinShare == 0) {
						this.wvCheckinMsg.loadDataWithBaseURL(null, FQUtils.makeWebViewHtml(checkinAnon), "text/html", "utf-8", null);
					} else {
						FQUtils.logEvent(Log.INFO, "CheckinActivity", "doAsyncCRUDCallback", "facebook checkin message");
						this.wvCheckinMsg.loadDataWithBaseURL(null, FQUtils.makeWebViewHtml(checkinFacebook), "text/html", "utf-8", null);
					}
				}

				break;
			default:
				break;
			}

			// Closes the cursor on every path through the switch, including the unavailable
			// branch.
			if (!qryResult.isClosed()) {
				qryResult.close();
			}
		}
	}

	/**
	 * Click handler that toggles check-in. It re-reads CHECKIN_STATE first so the preference, not
	 * the field, decides which way to toggle.
	 */
	public void onClickCheckin(View v) {

		Resources res = appContext.getResources();

		checkinState = FQUtils.getSharedPreference(appContext, "CHECKIN_STATE", 0);

		if (checkinState == 0) {
			//start service
			checkinState = 1;
			// The state is saved as 1 before the GPS check, so the button shows checkout even
			// while the GPS dialog is open.
			FQUtils.setSharedPreference(appContext, "CHECKIN_STATE", 1);

			this.cbCheckinShare.setClickable(false);
			this.btCheckinAction.setBackgroundColor(res.getColor(R.color.FQ_RED));
			this.btCheckinAction.setText(res.getString(R.string.checkout));

			// check gps before starting service
			if (!mLocMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

				FQUtils.logEvent(Log.WARN, "CheckinActivity", "Checking in", "GPS is NOT enabled");
				AlertDialog.Builder builder = new AlertDialog.Builder((android.app.Activity)v.getContext());
				builder.setTitle(this.getString(R.string.checkin_enable_gps));
				builder.setMessage(this.getString(R.string.checkin_enable_gps_msg));
				builder.setCancelable(true);
				builder.setPositiveButton(this.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								Intent gpsOptionsIntent = new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivityForResult(gpsOptionsIntent, 2318);
							}
						});

				builder.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						finishUserCheckin(v.getContext());
					}
				});

				AlertDialog alert = builder.create();
				alert.show();

			} else {

				finishUserCheckin(v.getContext());
			}

		} else {
			//stop service
			checkinState = 0;
			FQUtils.setSharedPreference(appContext, "CHECKIN_STATE", 0);
			// Checkout clears the stored Facebook id along with the state.
			FQUtils.setSharedPreference(appContext, "CHECKIN_FBID", null);

			this.cbCheckinShare.setClickable(true);
			this.btCheckinAction.setBackgroundColor(res.getColor(R.color.FQ_GREEN));
			this.btCheckinAction.setText(res.getString(R.string.checkin));
			wvCheckinMsg.loadDataWithBaseURL(null, FQUtils.makeWebViewHtml(notCheckedIn), "text/html", "utf-8", null);

			// shutdown services
			Intent i = Globals.getCheckinPostServiceIntent();
			if (i == null) {
				String className = Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".CheckinPostService";
				if (FQUtils.isServiceRunning(className)) {

					i = new Intent();
					i.setClassName(this.getPackageName(), 
							Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".CheckinPostService");
				}
			}
			if (i != null) stopService(i);

			i = Globals.getCheckinRefreshServiceIntent();
			if (i == null) {
				String className = Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".CheckinRefreshService";
				if (FQUtils.isServiceRunning(className)) {

					i = new Intent();
					i.setClassName(this.getPackageName(), 
							Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".CheckinRefreshService");
				}
			}
			if (i != null) stopService(i);

			// notify user that gps should be disabled
			if (mLocMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

				FQUtils.logEvent(Log.WARN, "CheckinActivity", "Checking out", "GPS IS enabled");
				AlertDialog.Builder builder = new AlertDialog.Builder((android.app.Activity)v.getContext());
				builder.setTitle(this.getString(R.string.checkin_disable_gps));
				builder.setMessage(this.getString(R.string.checkin_disable_gps_msg));
				builder.setCancelable(true);
				builder.setPositiveButton(this.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								Intent gpsOptionsIntent = new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivityForResult(gpsOptionsIntent, 824);
							}
						});

				builder.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Always starts the post service and records its intent in Globals so checkout can stop it
	 * later. The refresh service and the feed dialog follow only when identityId is non-empty and
	 * share is 1. If share was never put, Bundle.getInt returns 0 and only the post service
	 * starts.
	 */
	private void startCheckinService(Bundle checkinParams) {

		// start postcheckin task
		Intent i = new Intent();
		i.setClassName(this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".CheckinPostService");
		i.putExtra("checkinBundle", checkinParams);
		FQUtils.logEvent(Log.INFO, "CheckinActivity", "startService", "Enter");
		startService(i);
		Globals.setCheckinPostServiceIntent(i);

		// If a facebook user id exists and user wants to share, start facebook checkin refresher service
		String fbId = checkinParams.getString("identityId");
		int fbShare = checkinParams.getInt("share");

		if (!FQUtils.isStringEmpty(fbId) && fbShare == 1) {

			Intent refreshIntent = new Intent();
			refreshIntent.setClassName(this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".CheckinRefreshService");
			refreshIntent.putExtra("checkinBundle", checkinParams);
			FQUtils.logEvent(Log.INFO, "CheckinActivity", "refreshIntent", "Start");
			startService(refreshIntent);
			Globals.setCheckinRefreshServiceIntent(refreshIntent);

			// finally post to facebook
			new AsyncFacebookRunner(Globals.getFacebook());
			Facebook facebook = Globals.getFacebook();

			// Global keys carry a locale prefix: with locale "EN" the message key is
			// "ENFACEBOOK_MSG". A non-empty FACEBOOK_SHARE_MSG from the query overrides it.
			String locale = FQUtils.getSharedPreference(appContext, "LOCALE", "EN");
			String fbMsg = Globals.getGlobalString("APP_GLOBALS", locale + "FACEBOOK_MSG");
			if (!FQUtils.isStringEmpty(checkinFacebookShareMsg)) {
				fbMsg = checkinFacebookShareMsg;
			}
			String fbUrl = Globals.getGlobalString("APP_GLOBALS", locale + "FACEBOOK_URL");

			Bundle params = new Bundle();
			params.putString("name", Globals.getGlobalString("APP_GLOBALS", "APP_TITLE"));
			params.putString("caption", fbMsg);
			params.putString("picture", Globals.getGlobalString("APP_GLOBALS", "ICON_URL"));
			// The link is omitted when the locale URL is empty, so the feed post then has no link.
			if (!FQUtils.isStringEmpty(fbUrl)) {
				params.putString("link", fbUrl);
			}

			// The feed dialog runs after both services have started, so its outcome never affects
			// the check-in.
			facebook.dialog(this, "feed", params, new Facebook.DialogListener() {

				@Override
				public void onComplete(Bundle values) {
				}

				@Override
				public void onFacebookError(FacebookError error) {
					// the post failed, the checkin itself goes on
					Toast.makeText(CheckinActivity.this, R.string.facebook_not_posted, 1000).show();
				}

				@Override
				public void onError(DialogError e) {
					// the post failed, the checkin itself goes on
					Toast.makeText(CheckinActivity.this, R.string.facebook_not_posted, 1000).show();
				}

				@Override
				public void onCancel() {
					// user hit cancel, the checkin itself goes on
				}

			});
		}

	}

	/**
	 * Completes a check-in by setting the identity in mServiceParams and starting the services.
	 * The anonymous path hashes a device id, and the sharing path uses a Facebook session.
	 */
	private void finishUserCheckin(Context context) {

		// If user wants to be anonymous ... start service without fbid,
		// identified by a hash of the device id
		if (this.checkinShare == 0) {

			this.wvCheckinMsg.loadDataWithBaseURL(null, FQUtils.makeWebViewHtml(checkinAnon), "text/html", "utf-8", null);

			TelephonyManager mTelephonyMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
			// A device without telephony has no device id; its Android id stands in.
			String deviceId = mTelephonyMgr.getDeviceId();
			if (deviceId == null) deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			byte[] thedigest;

			try {
				// The MD5 digest has 16 bytes, which become 32 hex characters. The mask turns a
				// signed byte -1 into 255, printed "ff", and %02x pads 10 to "0a". If UTF-8 or MD5
				// is unavailable, the raw device id is used instead.
				byte[] bytesOfMessage = deviceId.getBytes("UTF-8");
				MessageDigest md = MessageDigest.getInstance("MD5");
				thedigest = md.digest(bytesOfMessage);

				// hex-encode the digest so the anonymous id stays the same across checkins
				StringBuilder hexDigest = new StringBuilder();
				for (byte b : thedigest) {
					hexDigest.append(String.format("%02x", b & 0xff));
				}
				mServiceParams.putString("identityId", hexDigest.toString());

			} catch (UnsupportedEncodingException e) {
				mServiceParams.putString("identityId", deviceId);

			} catch (NoSuchAlgorithmException e) {
				mServiceParams.putString("identityId", deviceId);
			}

			mServiceParams.putString("identitySource", "anonymous");
		} else {

			// Associate the data with the user's facebook id
			mServiceParams.putString("identitySource", "facebook");

			// If no facebook session can be restored, prompt user to login to facebook
			Facebook facebook = Globals.getFacebook();
			// restore returns false when no stored session exists. Login then happens through
			// authorize, and its result comes back through onActivityResult's authorizeCallback
			// branch into onComplete below.
			boolean session = SessionStore.restore(facebook, appContext);
			if (!session) {
				facebook.authorize((Activity)context, Globals.getFacebookPermissions(), new Facebook.DialogListener() {
					@Override
					public void onComplete(Bundle values) {

						FQUtils.logEvent(Log.INFO, "CheckinActivity", "authorize::onComplete", "Enter");

						// If login works, persist the session, and finish the checkin
						if (SessionStore.save(facebook, appContext) == true) {
							SessionStore.setLocalVersion(appContext, 1);

							FQUtils.logEvent(Log.INFO, "CheckinActivity", "authorize::onComplete", "checkinFacebook");
							wvCheckinMsg.loadDataWithBaseURL(null, FQUtils.makeWebViewHtml(checkinFacebook), "text/html", "utf-8", null);

							FQUtils.setSharedPreference(appContext, "CHECKIN_FBID", SessionStore.getFacebookID(appContext));
							mServiceParams.putString("identityId", SessionStore.getFacebookID(appContext));
							mServiceParams.putInt("share", checkinShare);

							startCheckinService(mServiceParams);

						} else {
							FQUtils.logEvent(Log.INFO, "CheckinActivity", "authorize::onComplete", "failed to save session");
						}
					}

					@Override
					public void onError(DialogError error) {
						FQUtils.logEvent(Log.INFO, "CheckinActivity", "authorize::onError", error.getMessage());
					}

					@Override
					public void onCancel() {
						FQUtils.logEvent(Log.INFO, "CheckinActivity", "authorize::onCancel", "Enter");
					}

					@Override
					public void onFacebookError(FacebookError e) {
						FQUtils.logEvent(Log.INFO, "CheckinActivity", "authorize::onFacebookError", e.getMessage());

						// Facebook error, turn off "share"
						checkinShare = 0;
						cbCheckinShare.setChecked(false);
						Toast.makeText(appContext, "Facebook error .. not logged in", Toast.LENGTH_SHORT).show();
					}
				});

			} else {
				// With a restored session there is no prompt; the identity is filled at once and
				// the services start below.
				FQUtils.logEvent(Log.INFO, "CheckinActivity", "onClickCheckin", "user has facebook auth");

				// use facebook checkin message
				this.wvCheckinMsg.loadDataWithBaseURL(null, FQUtils.makeWebViewHtml(checkinFacebook), "text/html", "utf-8", null);
				FQUtils.setSharedPreference(appContext, "CHECKIN_FBID", SessionStore.getFacebookID(appContext));

				mServiceParams.putString("identityId", SessionStore.getFacebookID(appContext));
				mServiceParams.putInt("share", checkinShare);
			}
		}

		// Starts the services with whatever mServiceParams holds at this point, on every path
		// through this method.
		this.startCheckinService(mServiceParams);
	}

	/**
	 * No update actions are issued here, so this callback has nothing to handle.
	 */
	@Override
	public void doAsyncUpdateCallback(AsyncUpdate.ASYNC_ACTION action,
			AsyncUpdate.ASYNC_RETURN_CODE success, ContentValues cv) {
	}

	/**
	 * Routes results by request code: 2318 finishes a pending check-in, and 824 is ignored. Any
	 * other code goes to Facebook's authorizeCallback, which completes the login begun in
	 * finishUserCheckin.
	 */
	@Override  
	public void onActivityResult(int requestCode, int resultCode, Intent data) {  

		if (requestCode == 2318) {
			// back from enabling GPS for a checkin
			finishUserCheckin(this);
		
		} else if (requestCode == 824) {
			// back from disabling GPS after a checkout, nothing to do
		} else {
	    	Facebook facebook = Globals.getFacebook();
	        facebook.authorizeCallback(requestCode, resultCode, data);
		}

		// The superclass is called after every branch, including the Facebook one.
		super.onActivityResult(requestCode, resultCode, data);

	}
}
