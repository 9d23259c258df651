/*
 * Shows a list of feed items and opens a tapped item's link in a web view activity. onCreate sets
 * up the layout, the banner and a view stat. init must be called after onCreate because it looks
 * up views in that layout; it sets the header and starts FeedTask. The task parses the feed off
 * the UI thread and hands the items to onPostExecute, which replaces mItems and binds them.
 * onListItemClick reads mItems by the same position. Banners run only between onStart and onStop.
 */
package com.miretra.api.components;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.miretra.api.BannerImageView;
import com.miretra.api.FQUtils;
import com.miretra.api.Feature;
import com.miretra.api.Globals;
import com.miretra.api.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Lists the items of the festival's RSS feed (RSS_FEED_URL, set by the splash); a tap opens the
 * item's link in the app's web view.
 */
public class NewsActivity extends ListActivity {

	private BannerImageView bannerView;
	/**
	 * Each map holds one item's child element texts, keyed by tag name. The whole list is replaced
	 * by the task's result.
	 */
	private ArrayList<HashMap<String, String>> mItems = new ArrayList<HashMap<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Globals.checkAppContext(getApplicationContext());

		setContentView(R.layout.list_layout);

		bannerView = new BannerImageView(this);
		FrameLayout bannerLayout = (FrameLayout) findViewById(R.id.lower_banner_layout);
		bannerLayout.addView(bannerView);

		FQUtils.writeToStats("view", "mobile", "news");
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
	public void onDestroy() {
		super.onDestroy();
		FQUtils.writeToStats("end", "mobile", "news");
	}

	/**
	 * Sets the title and icon (the button's, else the feature's) and loads the feed; params may be
	 * null.
	 */
	public void init(Bundle params) {
		Feature newsFeature = Globals.getAppFeature("news");

		TextView tvTitle = (TextView) findViewById(R.id.title);
		ImageView ivIcon = (ImageView) findViewById(R.id.title_icon);
		// The button's text and icon take precedence; the feature's resources are the fallback
		// when they were not sent.
		if (params != null && params.containsKey("BUTTON_TEXT"))
			tvTitle.setText(params.getString("BUTTON_TEXT"));
		else
			tvTitle.setText(newsFeature.getNameResId());
		if (params != null && params.containsKey("BUTTON_ICON_BITMAP"))
			ivIcon.setImageBitmap((Bitmap) params.get("BUTTON_ICON_BITMAP"));
		else
			ivIcon.setImageResource(newsFeature.getIconResId());

		// The list stays empty until the download and parse finish.
		new FeedTask().execute(Globals.getGlobalString("APP_GLOBALS", "RSS_FEED_URL"));
	}

	/**
	 * Reads the feed's items (title, link, pubDate, description) off the UI thread.
	 */
	private class FeedTask extends AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... urls) {
			ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
			try {
				InputStream in = FQUtils.fetchInputStream(urls[0]);
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				HashMap<String, String> item = null;
				for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
					// Each item start tag opens a new map. Tags outside an item, such as the
					// channel's own title, are skipped because item is null there.
					if (type == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
						item = new HashMap<String, String>();
					} else if (type == XmlPullParser.START_TAG && item != null) {
						// nextText reads the text and moves to the end tag. A repeated tag
						// overwrites the earlier value. A child with nested elements throws, which
						// ends parsing with the items gathered so far.
						item.put(parser.getName(), parser.nextText().trim());
					} else if (type == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
						items.add(item);
						item = null;
					}
				}
				in.close();
			} catch (Exception e) {
				// Any failure, including no network, is only logged, and the items read so far are
				// returned, so the list can be partial or empty.
				FQUtils.logEvent(Log.WARN, "NewsActivity", "FeedTask", "feed: " + e);
			}
			return items;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> items) {
			// This runs on the UI thread, so mItems and the adapter always hold the same list in
			// the same order.
			mItems = items;
			// Only title and pubDate are shown; link and the other fields stay in the map for the
			// click.
			setListAdapter(new SimpleAdapter(NewsActivity.this, mItems, R.layout.news_list_row,
					new String[] { "title", "pubDate" }, new int[] { R.id.news_cell1, R.id.news_cell2 }));
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The position indexes mItems directly because the list has no header rows.
		HashMap<String, String> item = mItems.get(position);
		Intent i = new Intent();
		// The target class is named at runtime from the configured package name.
		i.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".AppWebView");
		i.putExtra("TITLE", item.get("title"));
		i.putExtra("TYPE", "LINK");
		i.putExtra("HTML", "");
		i.putExtra("URL", item.get("link"));
		i.putExtra("CONTEXT", "news");
		startActivity(i);
	}
}
