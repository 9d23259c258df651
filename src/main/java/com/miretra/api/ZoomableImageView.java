/*
 * Displays one bitmap through a single transform matrix. The matrix is reset to a centred fit on
 * the first draw after a new bitmap or a size change, and pinch and drag then change it in place.
 * The fit scale is the zoom floor and eight times it the ceiling. mScale tracks the matrix's
 * current scale so each pinch can be applied as a ratio. Touch events go to the scale detector
 * first, then drive panning from the last recorded finger position.
 */
package com.miretra.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows one bitmap fitted to the view; a pinch zooms it (from the fitted size up to MAX_ZOOM times
 * that) and a one-finger drag pans it.
 */
public class ZoomableImageView extends View {

	private static final float MAX_ZOOM = 8f;

	private Bitmap mBitmap = null;
	private final Matrix mMatrix = new Matrix();
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private ScaleGestureDetector mScaleDetector;
	/**
	 * While false, the next onDraw recomputes the fit and discards any zoom or pan.
	 */
	private boolean mFitted = false;
	private float mFitScale = 1f, mScale = 1f;
	private float mLastX, mLastY;

	public ZoomableImageView(Context context) {
		super(context);
		init(context);
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the proposed total scale. For example, fit 0.5, current 3.8 and factor
				// 1.1 give 4.18, which is clamped to 4.0 (0.5 × 8).
				float scale = Math.max(mFitScale, Math.min(mScale * detector.getScaleFactor(), mFitScale * MAX_ZOOM));
				// Scaling by the ratio to the previous scale, around the pinch focus, keeps the
				// point under the fingers fixed. Once clamped, the ratio can be 1 and the matrix
				// stays as it was.
				mMatrix.postScale(scale / mScale, scale / mScale, detector.getFocusX(), detector.getFocusY());
				mScale = scale;
				invalidate();
				return true;
			}
		});
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		mFitted = false;
		invalidate();
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mFitted = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap == null || mBitmap.isRecycled()) {
			return;
		}
		// The size check waits until layout has given the view dimensions, so the fit scale is
		// never computed as zero.
		if (!mFitted && getWidth() > 0 && getHeight() > 0) {
			// fit the whole bitmap into the view, centred
			mFitScale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
			mScale = mFitScale;
			mMatrix.setScale(mFitScale, mFitScale);
			mMatrix.postTranslate((getWidth() - mBitmap.getWidth() * mFitScale) / 2, (getHeight() - mBitmap.getHeight() * mFitScale) / 2);
			mFitted = true;
		}
		canvas.drawBitmap(mBitmap, mMatrix, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// carry on panning from the finger that stays down
				int stays = event.getActionIndex() == 0 ? 1 : 0;
				mLastX = event.getX(stays);
				mLastY = event.getY(stays);
				break;
			case MotionEvent.ACTION_MOVE:
				// Pans only with one finger and no pinch in progress. The last position is still
				// updated, so a pan after a pinch starts where the finger is.
				if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
					mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
					invalidate();
				}
				mLastX = event.getX();
				mLastY = event.getY();
				break;
		}
		// Returning true claims the gesture, so its later events keep arriving here.
		return true;
	}
}
