/*
 * Runs the launch screen. It loads the configuration, records the device and app version, and then
 * drives a chain of asynchronous database steps whose results come back to the two callback
 * methods. onStart begins with DB_INIT, or with DB_CLEAN when a child app was requested. Either
 * one leads to a DB_SYNC of the festival API list. That sync fans out into queries for features,
 * client info and social info, and the features path ends in the festival-info query. The
 * festival-info query starts three content syncs and builds the splash layout. Shared-preference
 * flags such as START_CHILD_APP and APP_INITIAL_LOAD_COMPLETE, together with the okToFinish field,
 * carry state between the lifecycle methods and the callbacks.
 */
package com.miretra.api.components;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.MireTraActivity;
import com.miretra.api.Globals;
import com.miretra.api.ImageHelper;
import com.miretra.api.R;
import com.miretra.api.Theme;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUD.CRUD_ACTION;
import com.miretra.async.AsyncCRUD.QUERY_ID;
import com.miretra.async.AsyncCRUDCallback;
import com.miretra.async.AsyncUpdate;
import com.miretra.async.AsyncUpdate.ASYNC_ACTION;
import com.miretra.async.AsyncUpdate.ASYNC_RETURN_CODE;
import com.miretra.async.AsyncUpdateCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity passes itself as the callback to every AsyncUpdate and AsyncCRUD it creates with a
 * non-null callback, so results arrive in doAsyncUpdateCallback and doAsyncCRUDCallback.
 */
public class SplashActivity extends MireTraActivity implements AsyncUpdateCallback, AsyncCRUDCallback {
    /**
     * Static, and set in onCreate. onRestart, onStart and both callbacks read it, so they rely on
     * onCreate having run first.
     */
    private static Context appContext = null;
    /**
     * Stays null until init(Bundle) is called. It is read only when the continue button is
     * clicked, to choose which activity to open.
     */
    private Bundle mParams = null;
    /**
     * Set false on creation and set true in onRestart when no child app was requested. When true,
     * onStart skips DB_INIT. Its value is also saved as the APP_FINISH preference.
     */
    private boolean okToFinish;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FQUtils.logEvent(Log.WARN, "SplashActivity", "onCreate", "Enter");
        // The application context is fetched before anything else, because the config reads and
        // every preference call below use it.
        appContext = Globals.getAppContext();
        // The database config and then the API config are loaded here, before onStart starts any
        // asynchronous work.
        Globals.readConfig(appContext, R.xml.db_config);
        Globals.readConfig(appContext, R.xml.api_config);

        // record device info
        String deviceInfo = null;
        // For example, release "4.4" on SDK level 19 gives "android_4.4(API19)".
        deviceInfo = "android_" + Build.VERSION.RELEASE + "(API" + Build.VERSION.SDK_INT + ")";
        FQUtils.setSharedPreference(appContext, "deviceId", deviceInfo);

        // record apk info
        try {
            // The versionName stored here is the value the GET_CLIENT_INFO branch later splits and
            // compares with the server's version.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getBaseContext().getPackageName(), PackageManager.GET_META_DATA);
            FQUtils.setSharedPreference(appContext, "APP_VERSION", pInfo.versionName);
        } catch (NameNotFoundException e) {
            // On lookup failure a null version is stored. The update check in GET_CLIENT_INFO runs
            // only when the version it reads back is non-null.
            FQUtils.setSharedPreference(appContext, "APP_VERSION", null);
        }

        // A freshly created splash screen is never finishing, so the following onStart runs
        // DB_INIT unless a child app was requested.
        okToFinish = false;

        // restore the app id saved in the shared preferences
        int appId = FQUtils.getSharedPreference(appContext,
                Constants.APP_ID, 0);
        // The default of 0 means that no id was saved. Only a positive id is copied into the
        // APP_GLOBALS table.
        if (appId > 0) {
            Globals.setGlobalString("APP_GLOBALS", Constants.APP_ID,
                    Integer.toString(appId));
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        FQUtils.logEvent(Log.WARN, "SplashActivity", "onRestart", "Enter");
        // onRestart runs before onStart when the user comes back to this activity. A child-app
        // request switches the app id and keeps the splash screen alive, while any other return
        // closes it.
        if (FQUtils.getSharedPreference(appContext, "START_CHILD_APP", false)) {
            // update APP_GLOBAl for new festival if applicable
            int appId = FQUtils.getSharedPreference(appContext,
                    "CHILD_APP_ID", 0);
            if (appId > 0) {
                // The id is persisted as well, so a later onCreate restores the child app's id
                // instead of the old one.
                FQUtils.setSharedPreference(appContext, Constants.APP_ID,
                        appId);
                Globals.setGlobalString("APP_GLOBALS", Constants.APP_ID,
                        Integer.toString(appId));
            }
            // hide the splash views while the child app loads
            ImageView splashBackground = (ImageView) findViewById(R.id.splash_background);
            // INVISIBLE hides the views but keeps their layout space while the new festival loads.
            splashBackground.setVisibility(View.INVISIBLE);
            // These hidden views do not stay on screen, because setContentView in the
            // GET_FESTIVAL_INFO branch later inflates a fresh splash layout.
            ImageView continueButton = (ImageView) findViewById(R.id.fest_continue);
            continueButton.setVisibility(View.INVISIBLE);
            // This keeps the following onStart from treating the screen as finishing. onStart
            // tests START_CHILD_APP first in any case, so DB_CLEAN runs.
            okToFinish = false;
        } else {
            okToFinish = true;
            // Returning to the splash screen without a child-app request closes it.
            finish();
        }
        // Saves the outcome of this restart, true when the screen is finishing and false when a
        // child app is loading.
        FQUtils.setSharedPreference(appContext, "APP_FINISH", okToFinish);
    }

    @Override
    public void onStart() {
        super.onStart();

        FQUtils.logEvent(Log.WARN, "SplashActivity", "onStart", "Enter");
        FQUtils.updateLocale(null);

        // Three cases follow. A child-app request starts DB_CLEAN. A first launch, with okToFinish
        // false, starts DB_INIT. A restart that is finishing starts nothing.
        if (FQUtils.getSharedPreference(appContext, "START_CHILD_APP", false)) {
            // clear the db for the new app
            new AsyncUpdate(this, this, ASYNC_ACTION.DB_CLEAN, null).run();
            // The featured banners are reset together with the database, so that the new app's
            // banners are the ones that get loaded.
            Globals.resetBanners(); // reset featured banners
        } else if (!okToFinish) {
            new AsyncUpdate(this, this, ASYNC_ACTION.DB_INIT, null).run();
        }
        // The flag is cleared only after both onRestart and onStart have read it in the same
        // cycle, so the cleanup does not repeat on a later restart.
        FQUtils.setSharedPreference(appContext, "START_CHILD_APP", false);
    }

    @Override
    public void onDestroy() {
        // The database adapter is closed after the superclass teardown, and stats are posted after
        // the close.
        super.onDestroy();

        // close database
        Globals.getDBAdapter().close();

        // post stats to the api
        FQUtils.postStats(this);
    }

    @Override
    public void onBackPressed() {
        // Back closes the splash screen directly instead of using the inherited behaviour.
        finish();
    }

    @Override
    public void doAsyncUpdateCallback(ASYNC_ACTION action,
            ASYNC_RETURN_CODE asyncOK, ContentValues cv) {
        FQUtils.logEvent(Log.DEBUG, "SplashActivity", "doAsyncUpdateCallback",
                "action: " + action);
        // Handles only DB_INIT, DB_CLEAN and DB_SYNC. Any other action is logged and then ignored.
        switch (action) {
        case DB_INIT:
            // A successful init starts the festival-list sync. A failed init shows the fatal sync
            // message with true as the last argument. The warning messages below are shown with
            // false instead.
            if (asyncOK == ASYNC_RETURN_CODE.ASYNC_OK) {
                // send out DB synchronization request
                ContentValues cvDB = new ContentValues();
                cvDB.put("PROGRESS_MSG", this.getString(R.string.app_init_msg));
                cvDB.put("API_LIST", Globals.getGlobalString(
                        "API_GLOBALS", "SYNC_FESTIVAL"));
                // The cvDB passed here comes back as cv in the DB_SYNC case, where its API_LIST
                // value decides whether the festival queries run.
                new AsyncUpdate(this, this, ASYNC_ACTION.DB_SYNC, cvDB)
                        .run();
            } else {
                // can't initialize db. so it's no use continuing with app.
                FQUtils.alertUser(this,
                        this.getString(R.string.sync_issue_title),
                        this.getString(R.string.sync_fatal_msg), true);
            }
            break;
        // A successful clean also starts the festival-list sync, so the child app's content is
        // fetched. A failed clean starts nothing and shows no alert.
        case DB_CLEAN:
            if (asyncOK == ASYNC_RETURN_CODE.ASYNC_OK) {
                // send out DB synchronization request to get new app content
                ContentValues cvDB = new ContentValues();
                cvDB.put("PROGRESS_MSG", this.getString(R.string.app_init_msg));
                cvDB.put("API_LIST", Globals.getGlobalString(
                        "API_GLOBALS", "SYNC_FESTIVAL"));
                new AsyncUpdate(this, this, ASYNC_ACTION.DB_SYNC, cvDB)
                        .run();
            }
            break;
        case DB_SYNC:
            // This flag is first set in the GET_FESTIVAL_INFO branch. Once set, network or sync
            // failures show a warning instead of the fatal message.
            Boolean initComplete = FQUtils.getSharedPreference(appContext,
                    "APP_INITIAL_LOAD_COMPLETE", false);
            if (asyncOK == ASYNC_RETURN_CODE.ASYNC_NETWORK) {
                if (initComplete) {
                    // if at least 1 table was synced then proceed with app
                    FQUtils.alertUser(this,
                            this.getString(R.string.network_issue_title),
                            this.getString(R.string.network_warning_msg),
                            false);
                } else {
                    // not enough data to start the app
                    FQUtils.alertUser(this,
                            this.getString(R.string.network_issue_title),
                            this.getString(R.string.network_fatal_msg), true);
                }
            } else if (asyncOK == ASYNC_RETURN_CODE.ASYNC_FAIL) {
                if (initComplete) {
                    // if at least 1 table was synced then proceed with app
                    FQUtils.alertUser(this,
                            this.getString(R.string.sync_issue_title),
                            this.getString(R.string.sync_warning_msg), false);
                } else {
                    // not enough data to start the app
                    FQUtils.alertUser(this,
                            this.getString(R.string.sync_issue_title),
                            this.getString(R.string.sync_fatal_msg), true);
                }
            }

            // after the festival sync, query the festival data from the db
            if ((Globals.getGlobalString("API_GLOBALS", "SYNC_FESTIVAL"))
                    .equals(cv.getAsString("API_LIST"))) {
                // These queries run after the alerts above as well, but only when the finished
                // sync was the festival-list sync. The three content-list syncs started in
                // GET_FESTIVAL_INFO are created with a null callback rather than this activity.
                ContentValues cvDB = new ContentValues();
                // One ContentValues holding the app id is shared by all three queries. The
                // features query passes it on as cv to GET_FESTIVAL_PARENT and GET_FESTIVAL_INFO.
                cvDB.put("id",
                        Globals.getGlobalInt("APP_GLOBALS", "APP_ID"));
                AsyncCRUD getFestival = new AsyncCRUD(appContext, this,
                        CRUD_ACTION.QUERY, QUERY_ID.GET_FESTIVAL_FEATURES, cvDB);
                getFestival.run();

                AsyncCRUD getClient = new AsyncCRUD(appContext, this,
                        CRUD_ACTION.QUERY, QUERY_ID.GET_CLIENT_INFO, cvDB);
                getClient.run();

                AsyncCRUD getSocial = new AsyncCRUD(appContext, this,
                        CRUD_ACTION.QUERY, QUERY_ID.GET_FESTIVAL_SOCIAL_INFO,
                        cvDB);
                getSocial.run();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean configure(int layoutId) {
        // The layoutId argument is ignored and true is returned. The layout is set later by
        // setContentView in the GET_FESTIVAL_INFO branch.
        return true;
    }

    @Override
    public void init() {
        // Does nothing. Parameters are passed in through init(Bundle).
        return;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void doAsyncCRUDCallback(QUERY_ID queryId, Cursor qryResult,
            ContentValues cv) {
        FQUtils.logEvent(Log.DEBUG, "SplashActivity", "doAsyncCRUDCallback",
                "queryId: " + queryId);
        // A null cursor is ignored for every query id, so that step of the chain simply stops.
        if (qryResult != null) {
            switch (queryId) {
            case GET_FESTIVAL_FEATURES:
                // Each row sets the feature named by its FEATURE_ID to "1" in APP_FEATURES. The
                // layout choice in GET_FESTIVAL_INFO later tests these entries for null.
                if (qryResult.getCount() > 0) {
                    qryResult.moveToFirst();

                    do {
                        Globals.setGlobalString("APP_FEATURES",
                                qryResult.getString(qryResult
                                        .getColumnIndex("FEATURE_ID")), "1");
                    } while (qryResult.moveToNext());
                    // With features found, the info query starts right away. With none found, the
                    // parent lookup runs first and then starts the info query itself. Either path
                    // ends in GET_FESTIVAL_INFO.
                    new AsyncCRUD(appContext, this, CRUD_ACTION.QUERY,
                            QUERY_ID.GET_FESTIVAL_INFO, cv).run();
                } else {
                    // find parents features
                    new AsyncCRUD(appContext, this, CRUD_ACTION.QUERY,
                            QUERY_ID.GET_FESTIVAL_PARENT, cv).run();
                }

                // The cursor is closed only after the follow-up query has been started. That query
                // receives cv, not this cursor.
                if (!qryResult.isClosed()) {
                    qryResult.close();
                }

                break;
            case GET_FESTIVAL_PARENT:
                if (qryResult.getCount() > 0) {
                    qryResult.moveToFirst();
                    // Column 0 holds JSON text. For example, {"features":["a","b"]} sets
                    // APP_FEATURES entries a and b to "1".
                    String parent = qryResult.getString(0);
                    if (!FQUtils.isStringEmpty(parent)) {
                        try {
                            JSONObject parentJObj = new JSONObject(parent);
                            if (parentJObj.isNull("features") == false) {
                                JSONArray featJArray = parentJObj
                                        .getJSONArray("features");
                                for (int i = 0; i < featJArray.length(); i++) {
                                    Globals.setGlobalString(
                                            "APP_FEATURES",
                                            featJArray.getString(i), "1");
                                }
                            }
                        } catch (JSONException e) {
                            // On a parse error, any features set before the failing element stay
                            // set, and the info query below still runs.
                            e.printStackTrace();
                        }

                    }
                }

                if (!qryResult.isClosed()) {
                    qryResult.close();
                }

                // The info query runs whatever the row count or parse result, so the chain always
                // continues.
                new AsyncCRUD(appContext, this, CRUD_ACTION.QUERY,
                        QUERY_ID.GET_FESTIVAL_INFO, cv).run();
                break;
            case GET_FESTIVAL_INFO:
                // When the festival has no info row, the fatal sync alert is shown and no splash
                // layout is built.
                if (qryResult.getCount() > 0) {
                    // check if we still need to sync some content
                    ContentValues cvDB = new ContentValues();
                    // The first successful info load switches the progress text to the load
                    // message, sets the flag and writes a launch stat. Later loads use the
                    // ordinary init message.
                    Boolean initComplete = FQUtils.getSharedPreference(
                            appContext, "APP_INITIAL_LOAD_COMPLETE", false);
                    // once we successfully download FIND data at least once
                    // then make sure we don't dispay the intialization message
                    // or set to true a second time
                    if (!initComplete) {
                        cvDB.put("PROGRESS_MSG",
                                this.getString(R.string.app_init_load_msg));
                        FQUtils.setSharedPreference(appContext,
                                "APP_INITIAL_LOAD_COMPLETE", true);
                        FQUtils.writeToStats("launch", "mobile",
                                "init");

                    } else {
                        cvDB.put("PROGRESS_MSG",
                                this.getString(R.string.app_init_msg));
                    }

                    FQUtils.logEvent(Log.INFO, "SplashActivity",
                            "doAsyncCRUDCallback", "SYNC_CONTENT_LIST_1");
                    cvDB.put("API_LIST", Globals.getGlobalString(
                            "API_GLOBALS", "SYNC_CONTENT_LIST_1"));
                    // The three content syncs reuse the same cvDB and change only API_LIST between
                    // them. They pass null instead of this activity as the callback.
                    new AsyncUpdate(this, null, ASYNC_ACTION.DB_SYNC, cvDB)
                            .run();

                    FQUtils.logEvent(Log.INFO, "SplashActivity",
                            "doAsyncCRUDCallback", "SYNC_CONTENT_LIST_2");
                    cvDB.put("API_LIST", Globals.getGlobalString(
                            "API_GLOBALS", "SYNC_CONTENT_LIST_2"));
                    new AsyncUpdate(this, null, ASYNC_ACTION.DB_SYNC, cvDB)
                            .run();

                    FQUtils.logEvent(Log.INFO, "SplashActivity",
                            "doAsyncCRUDCallback", "SYNC_CONTENT_LIST_3");
                    cvDB.put("API_LIST", Globals.getGlobalString(
                            "API_GLOBALS", "SYNC_CONTENT_LIST_3"));
                    new AsyncUpdate(this, null, ASYNC_ACTION.DB_SYNC, cvDB)
                            .run();

                    // The cursor is moved back to the first row before the festival fields are
                    // read. Only that row is used.
                    qryResult.moveToFirst();
                    String festName = qryResult.getString(qryResult
                            .getColumnIndex("FEST_NAME"));
                    final String festDesc = qryResult.getString(qryResult
                            .getColumnIndex("FEST_DESC"));
                    String festTheme = qryResult.getString(qryResult
                            .getColumnIndex("FEST_THEME"));
                    String festDirections = qryResult.getString(qryResult
                            .getColumnIndex("FEST_DIRECTIONS"));
                    String festSiteMap = qryResult.getString(qryResult
                            .getColumnIndex("FEST_SITE_MAP"));

                    String splashUrl = qryResult.getString(qryResult
                            .getColumnIndex("FEST_SPLASH_URL"));
                    String iconUrl = qryResult.getString(qryResult
                            .getColumnIndex("FEST_ICON_URL"));

                    // APP_TITLE keeps its earlier value when the name is empty, whereas FEST_NAME
                    // and THEME are always overwritten, even with empty values.
                    if (!FQUtils.isStringEmpty(festName)) {
                        Globals.setGlobalString("APP_GLOBALS", "APP_TITLE",
                                festName);
                    }
                    Globals.setGlobalString("APP_GLOBALS", "FEST_NAME",
                            festName);
                    Globals.setGlobalString("APP_GLOBALS", "THEME",
                            festTheme);
                    // The directions flag is only ever set to "true" here and is never cleared.
                    if (!FQUtils.isStringEmpty(festDirections)) {
                        Globals.setGlobalString("APP_GLOBALS",
                                "APP_DIRECTIONS", "true");
                    }

                    String festFacebookId = qryResult.getString(qryResult
                            .getColumnIndex("FEST_FACEBOOK_ID"));
                    String festFacebookSecret = qryResult.getString(qryResult
                            .getColumnIndex("FEST_FACEBOOK_SECRET"));
                    String festTwitterId = qryResult.getString(qryResult
                            .getColumnIndex("FEST_TWITTER_ID"));
                    String festTwitterSecret = qryResult.getString(qryResult
                            .getColumnIndex("FEST_TWITTER_SECRET"));
                    // Each social credential is stored only when non-empty, so an empty column
                    // keeps the value already held in APP_GLOBALS.
                    if (!FQUtils.isStringEmpty(festFacebookId)) {
                        Globals.setGlobalString("APP_GLOBALS",
                                "FACEBOOK_APP_ID", festFacebookId);
                    }
                    if (!FQUtils.isStringEmpty(festFacebookSecret)) {
                        Globals.setGlobalString("APP_GLOBALS",
                                "FACEBOOK_APP_SECRET", festFacebookSecret);
                    }
                    if (!FQUtils.isStringEmpty(festTwitterId)) {
                        Globals.setGlobalString("APP_GLOBALS",
                                "TWITTER_KEY", festTwitterId);
                    }
                    if (!FQUtils.isStringEmpty(festTwitterSecret)) {
                        Globals.setGlobalString("APP_GLOBALS",
                                "TWITTER_SECRET", festTwitterSecret);
                    }

                    // Restore the Facebook object
                    Globals.setFacebook(new Facebook(Globals.getGlobalString(
                            "APP_GLOBALS", "FACEBOOK_APP_ID")));
                    // The Facebook object is built from whatever FACEBOOK_APP_ID holds after the
                    // updates above, and its saved session is then restored from the app context.
                    SessionStore.restore(Globals.getFacebook(), appContext);

                    // we have enough information to show us the splash screen
                    setContentView(R.layout.splashscreen);

                    // imgUrl stays "" when no URL is chosen. height and width stay 0 and are
                    // converted for the logo's maximum size in the default branch.
                    String imgUrl = "";
                    int height = 0;
                    int width = 0;

                    ImageView splashBackground = (ImageView) findViewById(R.id.splash_background);
                    TextView festTitle = (TextView) findViewById(R.id.fest_title);
                    TextView festDescription = (TextView) findViewById(R.id.fest_description);
                    ImageView splashBanner = (ImageView) findViewById(R.id.splash_banner);
                    final ImageView festIcon = (ImageView) findViewById(R.id.fest_logo);
                    LinearLayout headerLayout = (LinearLayout) findViewById(R.id.header_layout);

                    // The splash and icon columns hold JSON objects whose "url" field is the image
                    // address. If parsing fails, the raw column text is kept as the URL.
                    if (!FQUtils.isStringEmpty(splashUrl)) {
                        try {
                            JSONObject jsonObj = new JSONObject(splashUrl);
                            splashUrl = jsonObj.getString("url");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!FQUtils.isStringEmpty(iconUrl)) {
                        try {
                            JSONObject jsonObj = new JSONObject(iconUrl);
                            iconUrl = jsonObj.getString("url");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The banner layout wins over the fullscreen layout when both features are
                    // set. If neither is set, the themed header layout is used.
                    if (Globals.getGlobalString("APP_FEATURES",
                            "custom-landing-image-w-banner") != null) {
                        // The banner layout hides only the header. The image is the splash URL, or
                        // the icon URL when the splash URL is empty.
                        headerLayout.setVisibility(View.INVISIBLE);
                        if (!FQUtils.isStringEmpty(splashUrl)) {
                            imgUrl = splashUrl;
                        } else {
                            imgUrl = iconUrl;
                        }
                        final String logoUrl = imgUrl;

                        // display the image, but first we need to load it into
                        // memory
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The bitmap is loaded on a worker thread. The result is posted
                                // through festIcon to reach the UI thread, and a null bitmap falls
                                // back to the app icon.
                                Bitmap bitmap = ImageHelper
                                        .getThumbnailBitmap(
                                                logoUrl,
                                                Globals.getGlobalInt(
                                                        "APP_GLOBALS",
                                                        "APP_ID"));
                                if (bitmap != null) {
                                    // We must do this to get on the UI thread
                                    festIcon.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            splashBackground
                                                    .setImageBitmap(bitmap);
                                            splashBackground
                                                    .setVisibility(View.VISIBLE);
                                            splashBackground.invalidate();
                                        }
                                    });
                                } else {
                                    // We must do this to get on the UI thread
                                    festIcon.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            splashBackground
                                                    .setImageDrawable(Globals
                                                            .getAppIcon());
                                            splashBackground
                                                    .setVisibility(View.VISIBLE);
                                            splashBackground.invalidate();
                                        }
                                    });
                                }
                            }
                        }).start();
                    } else if (Globals.getGlobalString("APP_FEATURES",
                            "custom-landing-image-w-fullscreen") != null) {
                        // The fullscreen layout hides both the header and the banner, and uses the
                        // same splash-then-icon image choice as the banner layout.
                        headerLayout.setVisibility(View.INVISIBLE);
                        splashBanner.setVisibility(View.INVISIBLE);
                        if (!FQUtils.isStringEmpty(splashUrl)) {
                            imgUrl = splashUrl;
                        } else {
                            imgUrl = iconUrl;
                        }
                        final String logoUrl = imgUrl;

                        // display the image, but first we need to load it into
                        // memory
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Same load-and-post steps as the banner branch: the bitmap, or
                                // the app icon when the load returns null, goes into the
                                // full-screen background.
                                Bitmap bitmap = ImageHelper
                                        .getThumbnailBitmap(
                                                logoUrl,
                                                Globals.getGlobalInt(
                                                        "APP_GLOBALS",
                                                        "APP_ID"));
                                if (bitmap != null) {
                                    // We must do this to get on the UI thread
                                    festIcon.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            splashBackground
                                                    .setImageBitmap(bitmap);
                                            splashBackground
                                                    .setVisibility(View.VISIBLE);
                                            splashBackground.invalidate();
                                        }
                                    });
                                } else {
                                    // We must do this to get on the UI thread
                                    festIcon.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            splashBackground
                                                    .setImageDrawable(Globals
                                                            .getAppIcon());
                                            splashBackground
                                                    .setVisibility(View.VISIBLE);
                                            splashBackground.invalidate();
                                        }
                                    });
                                }
                            }
                        }).start();
                    } else {
                        // set the theme specifics based on the given theme color
                        String appTheme = Globals.getGlobalString(
                                "APP_GLOBALS", "THEME");
                        // When the THEME global is null, the "black" theme is used.
                        Theme theme = null;
                        if (appTheme != null) {
                            theme = Globals.getAppTheme(appTheme);
                        } else {
                            theme = Globals.getAppTheme("black");
                        }
                        View root = festTitle.getRootView();
                        // An empty name or description sets its view to GONE, which removes the
                        // view from the layout instead of leaving a blank gap.
                        if (!FQUtils.isStringEmpty(festName)) {
                            festTitle.setText(festName);
                            festTitle.setTextColor(theme.getIconFontColor());
                        } else {
                            festTitle.setVisibility(View.GONE);
                        }
                        if (!FQUtils.isStringEmpty(festDesc)) {
                            festDescription.setText(festDesc);
                            festDescription.setTextColor(theme
                                    .getIconFontColor());
                        } else {
                            festDescription.setVisibility(View.GONE);
                        }
                        root.setBackgroundColor(theme.getBackground());

                        // Only the icon URL is used here, and the splash URL is ignored. When the
                        // icon URL is null or empty, imgUrl stays "".
                        if (iconUrl != null && iconUrl.length() > 0) {
                            imgUrl = iconUrl;
                        }

                        festIcon.setMaxHeight(FQUtils
                                .convertDipToPx(height));
                        festIcon.setMaxWidth(FQUtils.convertDipToPx(width));
                        final String logoUrl = imgUrl;
                        // display the image, but first we need to load it into
                        // memory
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // In this branch the loaded bitmap is posted to the logo without a
                                // null check and without the app-icon fallback the other two
                                // branches use.
                                Bitmap bitmap = ImageHelper
                                        .getThumbnailBitmap(
                                                logoUrl,
                                                Globals.getGlobalInt(
                                                        "APP_GLOBALS",
                                                        "APP_ID"));
                                // We must do this to get on the UI thread
                                festIcon.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        festIcon.setImageBitmap(bitmap);
                                        festIcon.invalidate();
                                    }
                                });
                            }
                        }).start();

                    }

                    // The site map column is JSON too. Its "url" field is stored only when parsing
                    // succeeds.
                    if (!FQUtils.isStringEmpty(festSiteMap)) {
                        // record the site map url in the globals table
                        try {
                            JSONObject jsonObj = new JSONObject(festSiteMap);
                            String siteMapUrl = jsonObj.getString("url");
                            Globals.setGlobalString("APP_GLOBALS",
                                    "FEST_SITE_MAP", siteMapUrl);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    ImageView continueButton = (ImageView) findViewById(R.id.fest_continue);
                    continueButton
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The class opened is the PACKAGE_NAME global plus this
                                    // suffix, inside this app's package. For example, a
                                    // PACKAGE_NAME of com.miretra.api with the default suffix
                                    // opens com.miretra.api.Landing.
                                    String continueActivity = FQUtils
                                            .getBundleValue(mParams,
                                                    "SPLASH_CONTINUE_ACTIVITY");
                                    if (FQUtils
                                            .isStringEmpty(continueActivity)) {
                                        continueActivity = ".Landing";
                                    }
                                    Intent i = new Intent();
                                    i.setClassName(
                                            SplashActivity.this
                                                    .getPackageName(),
                                            Globals.getGlobalString(
                                                    "APP_GLOBALS",
                                                    "PACKAGE_NAME")
                                                    + continueActivity);
                                    startActivity(i);
                                }
                            });
                    // These values are stored after the UI setup. ICON_URL gets the extracted
                    // "url" value when the icon JSON parsed, and the raw column text otherwise.
                    String rssFeed = qryResult.getString(qryResult
                            .getColumnIndex("RSS_FEED_URL"));
                    Globals.setGlobalString("APP_GLOBALS", "RSS_FEED_URL",
                            rssFeed);
                    Globals.setGlobalString("APP_GLOBALS", "ICON_URL",
                            iconUrl);
                } else {
                    // A festival with no info row cannot show a splash screen, so the fatal alert
                    // is raised.
                    FQUtils.alertUser(this,
                            this.getString(R.string.sync_issue_title),
                            this.getString(R.string.sync_fatal_msg), true);
                }
                if (!qryResult.isClosed()) {
                    qryResult.close();
                }
                break;
            case GET_FESTIVAL_SOCIAL_INFO:
                // record any social media info for each
                // row/locale
                if (qryResult.moveToFirst()) {
                    do {
                        // get the locale for this record
                        String tLocale = qryResult.getString(qryResult
                                .getColumnIndex("LOCALE"));
                        String facebookMsg = qryResult.getString(qryResult
                                .getColumnIndex("FACEBOOK_MSG"));
                        String facebookUrl = qryResult.getString(qryResult
                                .getColumnIndex("FACEBOOK_URL"));
                        String twitterMsg = qryResult.getString(qryResult
                                .getColumnIndex("TWITTER_MSG"));
                        Globals.setGlobalString("APP_GLOBALS", tLocale
                                + "FACEBOOK_MSG", facebookMsg);
                        Globals.setGlobalString("APP_GLOBALS", tLocale
                                + "FACEBOOK_URL", facebookUrl);
                        Globals.setGlobalString("APP_GLOBALS", tLocale
                                + "TWITTER_MSG", twitterMsg);
                    } while (qryResult.moveToNext());
                }
                if (!qryResult.isClosed()) {
                    qryResult.close();
                }
                break;
            case GET_CLIENT_INFO:
                // Compares the server's VERSION with the APP_VERSION stored in onCreate, and
                // offers an update when the server's version is higher.
                if (qryResult.moveToFirst()) {
                    String dbVersion = qryResult.getString(qryResult
                            .getColumnIndex("VERSION"));
                    String appVersion = FQUtils.getSharedPreference(
                            appContext, "APP_VERSION", null);
                    FQUtils.logEvent(Log.INFO, "SplashActivity", "doUpdate",
                            "dbVersion: " + dbVersion);
                    FQUtils.logEvent(Log.INFO, "SplashActivity", "doUpdate",
                            "appVersion: " + appVersion);
                    if ((appVersion != null) && (dbVersion != null)) {
                        // The dot is escaped because split takes a regular expression. An
                        // unescaped "." would match every character.
                        String[] cmsList = dbVersion.split("\\.");
                        String[] appList = appVersion.split("\\.");
                        int len = cmsList.length;
                        if ((len > 0) && (len == appList.length)) {
                            for (int i = 0; i < len; i++) {
                                // Version parts are compared as integers from left to right, and
                                // the prompt fires at the first part where the server number is
                                // higher. For example, server "1.3.0" against app "1.2.5" prompts
                                // at the second part because 3 > 2, while "1.2.9" against "1.3.0"
                                // stops at the second part, where the app is newer. Both versions
                                // must split into the same number of parts, so "1.3" against
                                // "1.2.5" never prompts.
                                if (Integer.parseInt(cmsList[i]) < Integer
                                        .parseInt(appList[i])) {
                                    // The app's part is newer here, so the loop stops and no
                                    // update is offered.
                                    break;
                                }
                                if (Integer.parseInt(cmsList[i]) > Integer
                                        .parseInt(appList[i])) {
                                    // The dialog text is the server's MESSAGE, followed by the
                                    // version and the download URL.
                                    String updMsg = qryResult
                                            .getString(qryResult
                                                    .getColumnIndex("MESSAGE"));
                                    updMsg = updMsg + "\n\n" + "Version: "
                                            + dbVersion + "\n" + "Download: "
                                            + qryResult.getString(qryResult
                                                    .getColumnIndex("URL"))
                                            + "\n";
                                    final String appUpdUrl = qryResult
                                            .getString(qryResult
                                                    .getColumnIndex("URL"));
                                    // The dialog cannot be cancelled. "Download now" opens the URL
                                    // with ACTION_VIEW and closes the splash screen, and "later"
                                    // just dismisses the dialog.
                                    AlertDialog.Builder adb = new AlertDialog.Builder(
                                            this);
                                    adb.setTitle(qryResult.getString(qryResult
                                            .getColumnIndex("TITLE")));
                                    adb.setMessage(updMsg);
                                    adb.setPositiveButton(
                                            getString(R.string.download_now),
                                            new AlertDialog.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    Intent upgradeIntent = new Intent(
                                                            Intent.ACTION_VIEW);
                                                    upgradeIntent.setData(Uri
                                                            .parse(appUpdUrl));
                                                    startActivity(upgradeIntent);
                                                    finish();
                                                }
                                            });
                                    adb.setNegativeButton(
                                            R.string.download_later, null);
                                    adb.setCancelable(false);
                                    adb.show();
                                    FQUtils.logEvent(Log.WARN,
                                            "SplashActivity", "doUpdate",
                                            "Alert user of version change");
                                    // The loop stops after the first higher part, so at most one
                                    // dialog is shown.
                                    break;
                                }
                            }
                        }
                    }

                    // "Done checking" is logged whenever a client row exists, whether or not an
                    // update was offered.
                    FQUtils.logEvent(Log.INFO, "SplashActivity", "doUpdate",
                            "Done checking");
                }
                if (!qryResult.isClosed()) {
                    qryResult.close();
                }
                break;
            default:
                break;
            }
        }
    }
    /**
     * Stores the parameters for the continue button. The button reads them at click time, so a
     * call made any time before the click takes effect.
     */
    public void init(Bundle params) { 
        mParams = params;
    }
}
