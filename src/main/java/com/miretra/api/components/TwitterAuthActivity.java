/*
 * Runs a Twitter OAuth sign-in through twitter4j inside an in-app WebView and stores the resulting
 * access token in shared preferences. onCreate sets up a Twitter instance with the consumer key
 * and secret from globals. onStart fetches a request token in the background and then loads its
 * authentication URL. When the page heads to a URL containing the callback URL, the oauth_verifier
 * parameter is exchanged for an access token in a second background task. The screen then closes
 * on success or shows an error alert. The request token field is shared across these steps: the
 * first task writes it, and both the page and the exchange read it.
 */
package com.miretra.api.components;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.api.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterAuthActivity extends Activity {
	private Context appContext;
	/**
	 * Shared by both background tasks; holds the consumer credentials set in onCreate.
	 */
	private Twitter mTwitter;
	private RequestToken mRequestToken;
	/**
	 * Read once from APP_GLOBALS; callbackUrl is also the string that shouldOverrideUrlLoading
	 * looks for.
	 */
	private String consumerKey, consumerSecret, callbackUrl;
	@SuppressWarnings("unused")
	private Bundle mExtras;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		//check if appContext is valid, otherwise assign it
		Globals.checkAppContext(getApplicationContext());
		appContext = Globals.getAppContext();
		mExtras = new Bundle();

		consumerKey = 
			Globals.getGlobalString("APP_GLOBALS", "TWITTER_KEY");
		consumerSecret =  Globals.getGlobalString("APP_GLOBALS", 
				"TWITTER_SECRET");
		callbackUrl = Globals.getGlobalString("APP_GLOBALS", "TWITTER_CALLBACK");

		// Twitter factory instance
		mTwitter = new TwitterFactory().getInstance();
		// Stays null if the request-token call fails; onStart's page then throws, and its catch
		// shows the auth error dialog.
		mRequestToken = null;
		// Must run before getOAuthRequestToken in onStart, which signs its request with these
		// credentials.
		mTwitter.setOAuthConsumer(consumerKey, consumerSecret);

		FQUtils.logEvent(Log.INFO, 
				"TwitterAuthActivity",
				"onCreate",
				"Exiting");
	}//end onCreate

	@Override
	public void onStart() {
		super.onStart();

		// The request token is fetched off the UI thread; the sign-in page loads once it is here.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Passing the callback makes the sign-in page redirect there once the user
					// approves.
					mRequestToken = mTwitter.getOAuthRequestToken(callbackUrl);
				} catch (TwitterException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					String urlToLoad = mRequestToken.getAuthenticationURL();
					// The WebView is built in code and becomes the content view only after it
					// starts loading.
					WebView web=new WebView(TwitterAuthActivity.this);

					web.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							boolean ret = false;
							// A substring match, so any URL containing callbackUrl ends the flow;
							// other URLs return false and the WebView loads them itself.
							if (url.contains(callbackUrl) ) {
								//user authorized the app
								Uri uri = Uri.parse(url);
								// For a URL such as callback?oauth_token=x&oauth_verifier=abc this
								// yields "abc".
								final String oauthVerifier = uri.getQueryParameter("oauth_verifier");
								// The access token is fetched off the UI thread too; the screen closes
								// once it is stored, or says that the sign-in failed.
								new AsyncTask<Void, Void, Boolean>() {
									@Override
									protected Boolean doInBackground(Void... params) {
										AccessToken accessToken;
										String token = null, secret = null;
										try {
											accessToken = mTwitter.getOAuthAccessToken(mRequestToken, oauthVerifier);
											token = accessToken.getToken();
											secret = accessToken.getTokenSecret();
										} catch (TwitterException e) {
											e.printStackTrace();
										}

										// The old token and secret are deleted before the new pair
										// is written.
										if(token != null && secret != null) {
											FQUtils.delSharedPreference(appContext, "twitter_token");
											FQUtils.delSharedPreference(appContext, "twitter_secret");
											FQUtils.setSharedPreference(appContext, "twitter_token", token);
											FQUtils.setSharedPreference(appContext, "twitter_secret", secret);
										}
										// True only when both parts were obtained; onPostExecute
										// uses this to choose between closing and alerting.
										return token != null && secret != null;
									}

									@Override
									protected void onPostExecute(Boolean stored) {
										if (stored) {
											finish();
										} else {
											FQUtils.alertUser(TwitterAuthActivity.this, 
													appContext.getString(R.string.photo_share_twitter_title), 
													appContext.getString(R.string.photo_share_twitter_err_auth), 
													true);
										}
									}
								}.execute();
								// Returning true keeps the WebView from loading the callback URL
								// itself.
								ret = true;
							}
							return ret;
						}
					});
					web.loadUrl(urlToLoad);
					setContentView(web);
				} catch(RuntimeException e) {
					FQUtils.logEvent(Log.ERROR, 
							"TwitterAuthActivity",
							"onStart",
							e.getMessage());
					// A blank WebView replaces the content so the alert does not sit over a
					// half-built screen.
					WebView web=new WebView(TwitterAuthActivity.this);
					setContentView(web);
					FQUtils.alertUser(TwitterAuthActivity.this, 
							appContext.getString(R.string.photo_share_twitter_title), 
							appContext.getString(R.string.photo_share_twitter_err_auth), 
							true);	
				}
			}
		}.execute();
	}//end onStart


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back finishes the activity; returning true for every key means other keys are consumed
		// with no effect.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}		
		return true;			
	}//end onKeyDown

	public void addExtras(Bundle extras) {
		// Replaces the empty Bundle that onCreate assigned.
		mExtras = extras; 
	}//end addExtras
}//end TwitterAuthActivity
