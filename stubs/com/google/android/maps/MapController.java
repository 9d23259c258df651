/*
 * Stand-in for com.google.android.maps.MapController of the Google Maps v1 add-on: moves and
 * zooms its MapView (at once; there is no animation).
 */
package com.google.android.maps;

public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.moved();
	}

	public int setZoom(int zoomLevel) {
		mMapView.mZoom = Math.max(1, Math.min(MapView.MAX_ZOOM, zoomLevel));
		mMapView.moved();
		return mMapView.mZoom;
	}

	/** The closest zoom at which the spans fit in the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoom = MapView.MAX_ZOOM;
		while (zoom > 1 && (latSpanE6 * MapView.pixelsPerE6(zoom) > mMapView.height() || lonSpanE6 * MapView.pixelsPerE6(zoom) > mMapView.width())) {
			zoom--;
		}
		setZoom(zoom);
	}
}
