package fr.talmelix.bonjour.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import fr.talmelix.bonjour.image.easing.Cubic;

/**
 * ImageView drawn through a matrix: a base matrix fits the bitmap in the view, and a supplementary
 * matrix holds the user's zoom and scroll. A scale of 1 is the fitted image.
 */
public class ImageViewTouchBase extends ImageView {

	private static final int FRAME_MS = 10;

	protected Matrix mBaseMatrix = new Matrix();
	protected Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mMatrixValues = new float[9];
	protected Bitmap mBitmap;
	protected float mMaxZoom = 2f;
	protected Handler mHandler = new Handler();

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected void init() {
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	/**
	 * Shows the bitmap fitted in the view; reset also drops the user's zoom and scroll.
	 */
	public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
		mBitmap = bitmap;
		super.setImageBitmap(bitmap);
		if (reset)
			mSuppMatrix.reset();
		fitBitmap();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed)
			fitBitmap();
	}

	private void fitBitmap() {
		mBaseMatrix.reset();
		float viewWidth = getWidth(), viewHeight = getHeight();
		if (mBitmap != null && viewWidth > 0 && viewHeight > 0) {
			float w = mBitmap.getWidth(), h = mBitmap.getHeight();
			float scale = Math.min(viewWidth / w, viewHeight / h);
			mBaseMatrix.postScale(scale, scale);
			mBaseMatrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
			// Zooming goes up to four times the bitmap's own pixels, and at least to twice the fit.
			mMaxZoom = Math.max(2f, 4f / scale);
		}
		setImageMatrix(getImageViewMatrix());
	}

	protected Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	private float getValue(Matrix matrix, int which) {
		matrix.getValues(mMatrixValues);
		return mMatrixValues[which];
	}

	public float getScale() {
		return getValue(mSuppMatrix, Matrix.MSCALE_X);
	}

	public float getBaseScale() {
		return getValue(mBaseMatrix, Matrix.MSCALE_X);
	}

	public float getMaxZoom() {
		return mMaxZoom;
	}

	/**
	 * The displayed bitmap's bounds in view pixels, or null without a bitmap.
	 */
	public RectF getBitmapRect() {
		Drawable drawable = getDrawable();
		if (mBitmap == null || drawable == null)
			return null;
		RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		getImageViewMatrix().mapRect(rect);
		return rect;
	}

	/**
	 * The middle of the view, measured from the displayed bitmap's top left corner.
	 */
	public PointF getViewportCenter() {
		RectF rect = getBitmapRect();
		return new PointF(getWidth() / 2f - rect.left, getHeight() / 2f - rect.top);
	}

	public void zoomTo(float scale) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
	}

	public void zoomTo(float scale, int durationMs) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f, durationMs);
	}

	protected void zoomTo(float scale, float centerX, float centerY) {
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
		onZoom(getScale());
		center(true, true);
	}

	public void zoomTo(final float scale, final float centerX, final float centerY, final int durationMs) {
		cancelScroll();
		final long startTime = SystemClock.uptimeMillis();
		final float oldScale = getScale();
		mHandler.post(new Runnable() {
			public void run() {
				float now = Math.min(durationMs, SystemClock.uptimeMillis() - startTime);
				float target = durationMs <= 0 ? scale
						: oldScale + (scale - oldScale) * Cubic.easeOut(now, durationMs);
				zoomTo(target, centerX, centerY);
				if (now < durationMs)
					mHandler.postDelayed(this, FRAME_MS);
			}
		});
	}

	/**
	 * Called after every change of scale.
	 */
	protected void onZoom(float scale) {
	}

	/**
	 * Centers a bitmap smaller than the view, and keeps a larger one from leaving a gap at an
	 * edge.
	 */
	public void center(boolean horizontal, boolean vertical) {
		PointF delta = centerDelta(horizontal, vertical);
		if (delta.x != 0 || delta.y != 0)
			scrollBy(delta.x, delta.y);
	}

	public void center(boolean horizontal, boolean vertical, final int durationMs) {
		final PointF delta = centerDelta(horizontal, vertical);
		if (delta.x == 0 && delta.y == 0)
			return;
		final long startTime = SystemClock.uptimeMillis();
		mHandler.post(new Runnable() {
			float doneX = 0, doneY = 0;

			public void run() {
				float now = Math.min(durationMs, SystemClock.uptimeMillis() - startTime);
				float eased = durationMs <= 0 ? 1f : Cubic.easeOut(now, durationMs);
				scrollBy(delta.x * eased - doneX, delta.y * eased - doneY);
				doneX = delta.x * eased;
				doneY = delta.y * eased;
				if (now < durationMs)
					mHandler.postDelayed(this, FRAME_MS);
			}
		});
	}

	private PointF centerDelta(boolean horizontal, boolean vertical) {
		RectF rect = getBitmapRect();
		PointF delta = new PointF();
		if (rect == null)
			return delta;
		if (vertical)
			delta.y = edgeDelta(rect.top, rect.bottom, getHeight());
		if (horizontal)
			delta.x = edgeDelta(rect.left, rect.right, getWidth());
		return delta;
	}

	private static float edgeDelta(float start, float end, int size) {
		if (end - start < size)
			return (size - (end - start)) / 2f - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}

	public void scrollBy(float x, float y) {
		mSuppMatrix.postTranslate(x, y);
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Stops a running zoom or scroll animation.
	 */
	public void cancelScroll() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
