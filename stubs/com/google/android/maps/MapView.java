/*
 * Stand-in for com.google.android.maps.MapView of the Google Maps v1 add-on, a renderer that no
 * registry serves: a blank ground on which the overlays draw, GeoPoints projected linearly
 * (256 << zoom pixels per 360 degrees) around the centre, taps handed to the overlays, and child
 * views (balloons) placed at their GeoPoint.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	static final int MAX_ZOOM = 21;

	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 10;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private float mDownX, mDownY;

	private final Projection mProjection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double scale = pixelsPerE6(mZoom);
			// Both axes scale linearly here; the real MapView uses a Mercator projection, so away
			// from the equator positions differ.
			out.x = (int) Math.round(width() / 2 + (in.getLongitudeE6() - mCenter.getLongitudeE6()) * scale);
			out.y = (int) Math.round(height() / 2 - (in.getLatitudeE6() - mCenter.getLatitudeE6()) * scale);
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			double scale = pixelsPerE6(mZoom);
			return new GeoPoint((int) Math.round(mCenter.getLatitudeE6() - (y - height() / 2) / scale),
					(int) Math.round(mCenter.getLongitudeE6() + (x - width() / 2) / scale));
		}
	};

	/** Places a child with its bottom centre at point, moved by x and y pixels. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = 81;
		public GeoPoint point;
		public int x, y;

		/**
		 * alignment is ignored and every child is placed by its bottom centre, whereas the real
		 * LayoutParams honours it.
		 */
		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
		}
	}

	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
	}

	static double pixelsPerE6(int zoom) {
		return 256.0 * (1 << zoom) / 360e6;
	}

	/** The view's size, or the screen's before the first layout. */
	int width() {
		return (getWidth() > 0) ? getWidth() : getResources().getDisplayMetrics().widthPixels;
	}

	int height() {
		return (getHeight() > 0) ? getHeight() : getResources().getDisplayMetrics().heightPixels;
	}

	void moved() {
		requestLayout();
		invalidate();
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	/** The stand-in has no zoom buttons. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public Projection getProjection() {
		return mProjection;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			Point p = mProjection.toPixels(lp.point, null);
			int left = p.x + lp.x - child.getMeasuredWidth() / 2;
			int bottom = p.y + lp.y;
			child.layout(left, bottom - child.getMeasuredHeight(), left + child.getMeasuredWidth(), bottom);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFE8E4D8);
		long when = System.currentTimeMillis();
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			overlay.draw(canvas, this, false, when);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
			mDownY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getX() - mDownX) < 10 && Math.abs(event.getY() - mDownY) < 10) {
			GeoPoint tap = mProjection.fromPixels((int) event.getX(), (int) event.getY());
			for (int i = mOverlays.size() - 1; i >= 0; i--) {
				if (mOverlays.get(i).onTap(tap, this)) {
					break;
				}
			}
			moved();
		}
		return true;
	}
}
