/*
 * Stand-in for com.google.android.maps.MyLocationOverlay of the Google Maps v1 add-on: once
 * enabled, draws the device's last known fix as a blue dot.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay {

	private final Context mContext;
	private boolean mEnabled;

	public MyLocationOverlay(Context context, MapView mapView) {
		mContext = context;
	}

	/**
	 * Always true and registers no listener; the real overlay subscribes to location providers and
	 * reports whether any could be enabled.
	 */
	public boolean enableMyLocation() {
		mEnabled = true;
		return true;
	}

	public void disableMyLocation() {
		mEnabled = false;
	}

	public boolean isMyLocationEnabled() {
		return mEnabled;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!mEnabled) {
			return;
		}
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getProviders(true)) {
			Location fix = lm.getLastKnownLocation(provider);
			if (fix != null) {
				Point p = mapView.getProjection().toPixels(new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6)), null);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(0xFF1E88E5);
				canvas.drawCircle(p.x, p.y, 8, paint);
				return;
			}
		}
	}
}
