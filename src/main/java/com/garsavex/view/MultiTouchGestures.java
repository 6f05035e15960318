package com.garsavex.view;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A class for handling multi-touch gesture events on a native android view.
 */
public abstract class MultiTouchGestures implements View.OnTouchListener {
	/**
	 * The set of available gesture types.
	 * 
	 */
	public static enum GestureType {
		NONE,
		DRAG,
		ZOOM
	}

	/**
	 * The space constant for representing the minimum required distance between
	 * two pointers during the start of a pinch-zoom gesture.
	 */
	public static final float MINIMUM_ZOOM_POINTER_DISTANCE = 15f;

	private PointF mLastGesturePoint = new PointF();
	/**
	 * Distance at the last zoom step; replaced after each onZoom so zoom is reported in
	 * increments.
	 */
	private float mPointerDistanceStart = 0f;


	private GestureType mCurrentMode = GestureType.NONE;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Saved so the mode change can be reported once after the event is handled.
		GestureType mode = mCurrentMode;
		int pointerCount = event.getPointerCount();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN:
				// One pointer starts a drag; a further finger down switches to zoom only if far
				// enough apart.
				if (pointerCount == 1) {
					mLastGesturePoint.set(event.getX(), event.getY());
					mCurrentMode = GestureType.DRAG;
				} else if (pointerCount > 1) {
					mPointerDistanceStart = getPointerDistance(event);

					// Fingers closer than 15 pixels stay in the current mode, which avoids jumpy
					// scale from tiny distances.
					if (mPointerDistanceStart > MINIMUM_ZOOM_POINTER_DISTANCE) {
						setGestureStartAtCenter(event);

						mCurrentMode = GestureType.ZOOM;
					}
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				// The count still includes the lifting pointer, so a count of 1 means the last
				// finger is up and a count of 2 leaves one finger to drag.
				if (pointerCount == 1) {
					mCurrentMode = GestureType.NONE;
				} else if (pointerCount == 2) {
					mCurrentMode = GestureType.DRAG;
					// Re-anchors the drag point so the next move does not jump by the distance to
					// the other finger.
					int remaining = event.getActionIndex() == 0 ? 1 : 0;
					mLastGesturePoint.set(event.getX(remaining), event.getY(remaining));
				}

				break;
			case MotionEvent.ACTION_MOVE:
				switch (mCurrentMode) {
					case DRAG:
						onDrag(v, mLastGesturePoint, event.getX() - mLastGesturePoint.x, event.getY() - mLastGesturePoint.y);

						mLastGesturePoint.set(event.getX(), event.getY());
						break;
					case ZOOM:
						float pointerEndDistance = getPointerDistance(event);

						// Steps that would bring fingers under the minimum are skipped and the
						// previous start distance kept.
						if (pointerEndDistance > MINIMUM_ZOOM_POINTER_DISTANCE) {
							onZoom(v, mLastGesturePoint, mPointerDistanceStart, pointerEndDistance);

							mPointerDistanceStart = pointerEndDistance;

							// The zoom center follows the midpoint of the first two pointers each
							// step.
							setGestureStartAtCenter(event);
						}

						break;
					case NONE:
						break;
				}

				break;
		}

		// An end is reported before a start, so a drag-to-zoom switch gives onGestureEnd(DRAG)
		// then onGestureStart(ZOOM).
		if (mode != mCurrentMode) {
			if (mode != GestureType.NONE) {
				onGestureEnd(v, mode);
			}

			if (mCurrentMode != GestureType.NONE) {
				onGestureStart(v, mCurrentMode);
			}
		}

		// Always consumes the event so later moves keep arriving.
		return true;
	}

	private float getPointerDistance(MotionEvent event) {
		float result = 0f;

		// Returns 0 with fewer than two pointers, which is below the zoom minimum.
		if (event.getPointerCount() >= 2) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			result = (float) Math.sqrt(x * x + y * y);
		}

		return result;
	}

	private void setGestureStartAtCenter(MotionEvent event) {
		float x = 0, y = 0;

		// With fewer than two pointers the point falls back to the origin.
		if (event.getPointerCount() >= 2) {
			x = (event.getX(0) + event.getX(1)) / 2;
			y = (event.getY(0) + event.getY(1)) / 2;
		}

		mLastGesturePoint.set(x, y);
	}

	/**
	 * Implementers will be notified when a new gesture begins.
	 *
	 * @param v
	 *            the view that is being touched
	 * @param gestureType
	 *            the gesture type
	 */
	protected abstract void onGestureStart(View v, GestureType gestureType);

	/**
	 * Implementers will be notified when the current gesture has completed.
	 *
	 * @param v
	 *            the view that is being touched
	 * @param gestureType
	 *            the gesture type
	 */
	protected abstract void onGestureEnd(View v, GestureType gestureType);

	/**
	 * Called during ongoing drag events. In most cases, implementers should
	 * update the location of the underlying content by the supplied delta
	 * values.
	 * <p>
	 * While NOT REQUIRED for the drag gesture, implementers may use the
	 * lastGesturePoint value to track a <i>position</i> of the drag rather than
	 * act as a simple delta measure.
	 *
	 * @param v
	 *            the view being touched
	 * @param lastGesturePoint
	 *            the last measured gesture point on the screen (see
	 *            {@link #onTouch(View, MotionEvent)} )
	 * @param deltaX
	 *            the horizontal delta of the drag event <em>since the last
	 *            measured gesture point</em>
	 * @param deltaY
	 *            the vertical drag delta <em>since the last measured gesture
	 *            point</em>
	 */
	protected abstract void onDrag(View v, PointF lastGesturePoint, float deltaX, float deltaY);

	/**
	 * Called during ongoing zoom events. Implementers will receive the
	 * <em>start</em> and <em>ending</em> distances of the detected zoom event.
	 *
	 * @param v
	 *            the view being touched
	 * @param lastGesturePoint
	 *            the last measured gesture point on the screen (see
	 *            {@link #onTouch(View, MotionEvent)} )
	 * @param startDistance
	 *            the distance between the two first pointers (last measured)
	 * @param endDistance
	 *            the ending distance between the two pointers
	 */
	protected abstract void onZoom(View v, PointF lastGesturePoint, float startDistance, float endDistance);
}
