/*
 * Image view that adds touch gestures on top of ImageViewTouchBase. A GestureDetector built in
 * init sees every touch event first. After that, onTouchEvent brings the scale back into range and
 * recentres the image when a finger lifts. A double tap zooms by a step of mScaleFactor, which
 * setImageBitmapReset derives from the maximum zoom. A drag pans only when the image is zoomed. At
 * scale 1, a horizontal fling asks the attached ViewImageActivity for the next or previous image,
 * so setActivity must be called before such a fling.
 */
package fr.talmelix.bonjour.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import fr.talmelix.bonjour.activity.ViewImageActivity;

public class ImageViewTouch extends ImageViewTouchBase {
	public static final float MIN_ZOOM = 1.0f;
	public static final float MAX_ZOOM = 3.0f;
	public static final float ZOOM_LEVEL = 0.5f;

	protected GestureDetector mGestureDetector;
	protected GestureListener mGestureListener;

	protected float mCurrentScaleFactor;
	protected float mScaleFactor;
	protected int mTouchSlop;
	protected boolean mIsZooming;
	
	private ViewImageActivity activity;

	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private static final int SWIPE_MIN_DISTANCE = 120;
	
	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	/**
	 * Builds the detector that onTouchEvent passes every event to; without it onTouchEvent would
	 * throw.
	 */
	@Override
	protected void init() {
		super.init();
		mTouchSlop = ViewConfiguration.getTouchSlop();
		mGestureListener = new GestureListener();
		mGestureDetector = new GestureDetector(getContext(), mGestureListener);
		mCurrentScaleFactor = 1f;
	}
	
	public void setActivity(ViewImageActivity a) {
		activity = a;
	}

	
	@Override
	public void setImageBitmapReset(final Bitmap bitmap, final boolean reset) {
		super.setImageBitmapReset(bitmap, reset);
		// The double-tap step is half the maximum zoom, so a maximum of 4 gives a step of 2. Until
		// a bitmap is set this field is 0, so every double tap targets scale 1.
		mScaleFactor = getMaxZoom() / 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);

		// Masking strips the pointer index, so down and up events from a second finger match
		// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN: {
			if (mIsZooming) {
				mIsZooming = false;
				cancelScroll();
			}
			break;
		}
		
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP: {
			// When a finger lifts, the scale is animated over 500 ms back into the range 1 to max
			// zoom and the image is recentred, so an out-of-range scale does not stay.
			if (getScale() < 1f) {
				zoomTo(1f, 500);
			}
			if (getScale() > getMaxZoom()) {
				zoomTo(getMaxZoom(), 500);
			}
			center(true, true, 500);
			break;
		}

		}

		// Every event is consumed, so the view keeps receiving the rest of each gesture after
		// ACTION_DOWN.
		return true;
	}


	@Override
	protected void onZoom(float scale) {
		super.onZoom(scale);
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (performClick()) {
				return true;
			} else {
				return super.onSingleTapConfirmed(e);
				}
		}
		
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {	
			float scale = getScale();
			// Zoom in by one step, or reset once the step level is reached
			float targetScale = (scale >= mScaleFactor) ? 1f : scale + mScaleFactor;
			// The target is clamped between MIN_ZOOM and max zoom. For example, with max zoom 4
			// and step 2, a double tap at scale 1 targets 3; at scale 3, since 3 >= 2, it returns
			// to 1.
			targetScale = Math.min(getMaxZoom(), Math.max(targetScale, MIN_ZOOM));
			mCurrentScaleFactor = targetScale;
			zoomTo(targetScale, e.getX(), e.getY(), 500);
			invalidate();
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// At exactly scale 1 there is nothing to pan, so the scroll is consumed without
			// moving. Moves with more than one finger are passed over.
			if (getScale() == 1f) return true;
			if (e1 == null || e2 == null) return false;
			if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) return false;
			// The detector reports distances as previous minus current position, so they are
			// negated to make the image follow the finger.
			scrollBy(-distanceX, -distanceY);
			invalidate();
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			
			if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) return false;
			// Swipe navigation works only at scale 1. For example, a fling from x=400 to x=250
			// (150 px, more than 120) with a horizontal speed above 200 px/s goes to the next
			// image.
			if (getScale() == 1f) {
			if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				//Next Image
				activity.goToNext();
				return true;
			} else
			if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				//Previous Image
				activity.goToPrevious();
				return false;
			}
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
		

		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
			// A long press is ignored while mIsZooming is set.
			if (mIsZooming) return;
			performLongClick();
		}
	}
}
