/*
 * Replacement for com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay (the app's own fork
 * of a small map-balloon widget that no registry serves): a tapped item shows the balloon_overlay
 * layout above its marker with its name and snippet. A title "name|placeId" shows the name, and
 * its detail icon opens .PlaceDetail for that place; the directions button opens the maps URL of
 * the item's point; the close button or a tap off the markers hides the balloon.
 */
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.miretra.api.Globals;
import com.miretra.api.R;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private final Context mContext;
	private final Drawable mDefaultMarker;
	private final MapView mMapView;
	private View mBalloon;

	public BalloonItemizedOverlay(Context context, Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		mContext = context;
		mDefaultMarker = defaultMarker;
		mMapView = mapView;
	}

	/** Opens the balloon of item index as if it had been tapped. */
	public boolean onRawIndexTap(int index) {
		return onTap(index);
	}

	@Override
	protected boolean onTap(int index) {
		showBalloon(getItem(index));
		return true;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		boolean hit = super.onTap(p, mapView);
		if (!hit) {
			hideBalloon();
		}
		return hit;
	}

	private void hideBalloon() {
		if (mBalloon != null) {
			mMapView.removeView(mBalloon);
			mBalloon = null;
		}
	}

	private void showBalloon(final Item item) {
		hideBalloon();
		mBalloon = LayoutInflater.from(mContext).inflate(R.layout.balloon_overlay, mMapView, false);
		String title = item.getTitle();
		int bar = (title == null) ? -1 : title.indexOf('|');
		final String placeId = (bar >= 0) ? title.substring(bar + 1) : null;
		((TextView) mBalloon.findViewById(R.id.balloon_item_title)).setText((bar >= 0) ? title.substring(0, bar) : title);
		((TextView) mBalloon.findViewById(R.id.balloon_item_snippet)).setText(item.getSnippet());

		View detail = mBalloon.findViewById(R.id.place_detail_icon);
		if (placeId == null) {
			detail.setVisibility(View.GONE);
		}
		detail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClassName(mContext.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".PlaceDetail");
				i.putExtra("ID", Integer.parseInt(placeId));
				mContext.startActivity(i);
			}
		});
		mBalloon.findViewById(R.id.balloon_item_directions).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GeoPoint p = item.getPoint();
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mContext.getString(R.string.maps_google_com) + (p.getLatitudeE6() / 1E6) + "," + (p.getLongitudeE6() / 1E6))));
			}
		});
		mBalloon.findViewById(R.id.close_img_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideBalloon();
			}
		});

		Drawable marker = (item.getMarker(0) != null) ? item.getMarker(0) : mDefaultMarker;
		mMapView.addView(mBalloon, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				item.getPoint(), 0, -marker.getBounds().height(), MapView.LayoutParams.BOTTOM_CENTER));
	}
}
