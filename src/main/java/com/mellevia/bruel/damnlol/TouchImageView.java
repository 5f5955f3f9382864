package com.mellevia.bruel.damnlol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView that fits its image inside itself, then zooms it by pinching or through scale()
 * and moves it by dragging. The zoom stays between the fitted size and maxZoom times that size,
 * and the image is never dragged past its own edges.
 */
public class TouchImageView extends ImageView {

	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;

	/**
	 * Zoom factor of one scale() call.
	 */
	static final float ZOOM_STEP = 1.5f;

	Matrix matrix = new Matrix();
	int mode = NONE;
	PointF last = new PointF();

	float minScale = 1f;
	float maxScale = 3f;
	/**
	 * Zoom over the fitted size, between minScale and maxScale.
	 */
	float saveScale = 1f;

	float viewWidth, viewHeight;
	/**
	 * Size of the image once fitted, before any zoom.
	 */
	float origWidth, origHeight;

	ScaleGestureDetector mScaleDetector;

	public TouchImageView(Context context) {
		super(context);
		setClickable(true);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());

		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mScaleDetector.onTouchEvent(event);
				PointF curr = new PointF(event.getX(), event.getY());

				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					last.set(curr);
					mode = DRAG;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode == DRAG) {
						matrix.postTranslate(curr.x - last.x, curr.y - last.y);
						fixTranslation();
						last.set(curr);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					break;
				}
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	public void setMaxZoom(float x) {
		maxScale = x;
	}

	/**
	 * Zooms in (true) or out (false) by one step about the centre of the view.
	 */
	public void scale(boolean zoomIn) {
		zoom(zoomIn ? ZOOM_STEP : 1 / ZOOM_STEP, viewWidth / 2, viewHeight / 2);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/**
	 * Fits the whole image inside the view, centred, and drops any zoom.
	 */
	private void fit() {
		viewWidth = getWidth();
		viewHeight = getHeight();
		saveScale = 1f;
		matrix.reset();

		Drawable drawable = getDrawable();
		if (drawable != null && drawable.getIntrinsicWidth() > 0
				&& drawable.getIntrinsicHeight() > 0 && viewWidth > 0 && viewHeight > 0) {
			float scale = Math.min(viewWidth / drawable.getIntrinsicWidth(),
					viewHeight / drawable.getIntrinsicHeight());
			origWidth = scale * drawable.getIntrinsicWidth();
			origHeight = scale * drawable.getIntrinsicHeight();
			matrix.setScale(scale, scale);
			matrix.postTranslate((viewWidth - origWidth) / 2, (viewHeight - origHeight) / 2);
		}
		setImageMatrix(matrix);
	}

	/**
	 * Zooms by factor about the focus point, clamped so that saveScale stays within its bounds.
	 */
	private void zoom(float factor, float focusX, float focusY) {
		float origScale = saveScale;
		saveScale *= factor;
		if (saveScale > maxScale) {
			saveScale = maxScale;
			factor = maxScale / origScale;
		} else if (saveScale < minScale) {
			saveScale = minScale;
			factor = minScale / origScale;
		}
		matrix.postScale(factor, factor, focusX, focusY);
		fixTranslation();
		setImageMatrix(matrix);
	}

	private void fixTranslation() {
		float[] m = new float[9];
		matrix.getValues(m);
		float dx = fixTrans(m[Matrix.MTRANS_X], viewWidth, origWidth * saveScale);
		float dy = fixTrans(m[Matrix.MTRANS_Y], viewHeight, origHeight * saveScale);
		matrix.postTranslate(dx, dy);
	}

	/**
	 * The shift that brings one axis back in place: an image smaller than the view is centred,
	 * a larger one keeps its edges at or beyond the view's.
	 */
	private static float fixTrans(float trans, float viewSize, float contentSize) {
		if (contentSize <= viewSize) {
			return (viewSize - contentSize) / 2 - trans;
		}
		if (trans > 0) {
			return -trans;
		}
		if (trans < viewSize - contentSize) {
			return viewSize - contentSize - trans;
		}
		return 0;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mode = ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
			return true;
		}
	}
}
