/*
 * Image view that, when tapped, tries to restore a saved Facebook session, starts authorization if
 * none is restored, records a stats event and then opens the feed dialog filled with the post
 * fields given through the setters. The setters only store values and nothing is sent until a
 * click, so they must be called before the user taps. The Facebook instance comes from Globals and
 * is shared with the rest of the app. The view's context is cast to Activity for authorization, so
 * the view must be inflated in an Activity.
 */
package com.miretra.api.components;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.api.R;

@SuppressWarnings("deprecation")
public class FacebookButton extends ImageView {
	@SuppressWarnings("unused")
	private static String FACEBOOK_CLICK = "Facebook button clicked";
	
	private Class<? extends SettingsActivity> settingsActivity = null;
	/**
	 * Post fields start as empty strings, and each setter except setProperties turns any value
	 * that FQUtils.isStringEmpty reports as empty into an empty string.
	 */
	private String caption = "", description = "", link = "", name = "", properties = "", picture = "";
	@SuppressWarnings("unused")
	private int eventId;
	
	private Context mContext;
	
	public FacebookButton(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    
	    mContext = context;
	    setImageResource(R.drawable.facebook_post_icon);
	    setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Facebook facebook = Globals.getFacebook();
				AsyncFacebookRunner facebookRunner = new AsyncFacebookRunner(facebook);
				// Authorization runs only when no stored session can be restored; its listener
				// reports the result later, while the click handler goes straight on to the feed
				// dialog below.
				if (!SessionStore.restore(facebook, getContext())) {
					facebook.authorize((Activity) mContext, Globals.getFacebookPermissions(), new DialogListener() {
						@Override
						public void onCancel() {
							
						}

						@Override
						public void onComplete(Bundle values) {
							final Context appContext = Globals.getAppContext();
							// A new session is persisted to the app context and marked with local
							// version 1; a failed save only shows a toast.
							if (SessionStore.save(facebook, appContext)) {
								SessionStore.setLocalVersion(appContext, 1);
								Toast.makeText(appContext, R.string.facebook_authorized, 1000).show();
							} else {
								Toast.makeText(appContext, "Write error", 1000).show();
							}
						}

						@Override
						public void onError(DialogError e) {
							
						}

						@Override
						public void onFacebookError(FacebookError e) {
							Toast.makeText(Globals.getAppContext(), "Facebook error: " + e.getMessage(), 1000).show();
							FQUtils.logEvent(Log.ERROR, "SettingsActivity", "onCreate", "FacebookError: " + e.getMessage());
						}
					});
				}
				
				// The event id is sent as a decimal string, so 42 becomes "42", together with the
				// fixed category values.
				FQUtils.writeToStats("view", "mobile", "detail", eventId + "", "facebook");
				
				Bundle params = new Bundle();
			    params.putString("name", name);
			    params.putString("link", link);
			    params.putString("caption", caption);
			    params.putString("description", description);
			    params.putString("picture", picture);
			    params.putString("properties", properties);
			    // Only errors are shown to the user; completion and cancel of the feed dialog are
			    // ignored.
			    facebook.dialog(getContext(), "feed", params,
			            new DialogListener() {
						@Override
						public void onFacebookError(FacebookError e) {
							Toast.makeText(getContext(), R.string.facebook_not_posted, 1000).show();
						}
						
						@Override
						public void onError(DialogError e) {
							Toast.makeText(getContext(), R.string.facebook_not_posted, 1000).show();
						}
						
						@Override
						public void onComplete(Bundle values) {

						}
						
						@Override
						public void onCancel() {
							
						}
			    	}
			    );
			}
        });
	}
	
	public void setSettingsClass(Class<? extends SettingsActivity> settings) {
		this.settingsActivity = settings;
	}
	
	public void setCaption(String caption) {
	    this.caption = FQUtils.isStringEmpty(caption) ? "" : caption;
	}
	
	public void setLink(String link) {
	    this.link = FQUtils.isStringEmpty(link) ? "" : link;
	}
	
	public void setName(String name) {
	    this.name = FQUtils.isStringEmpty(name) ? "" : name;
	}
	
	public void setDescription(String desc) {
	    this.description = FQUtils.isStringEmpty(desc) ? "" : desc;
	}
	
	/**
	 * Stores the value unchanged, without the empty-string mapping that the other setters apply.
	 */
	public void setProperties(String prop) {
	    this.properties = prop;
	}
	
	public void setPicture(String picture) {
	    this.picture = FQUtils.isStringEmpty(picture) ? "" : picture;
	}
	
	public void setEventId(int eventId) {
	    this.eventId = eventId;
	}
	
	public int getEventId() {
	    return this.eventId;
	}
}
