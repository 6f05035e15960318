package com.garsavex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.garsavex.R;

/**
 * Compass view that draws a scalable compass rose with a rotatable needle.
 * <p>
 * Ideally, configure this view by directly setting the needle and rose
 * drawables.
 */
public class MapCompassView extends View {
	private Drawable mCompassRoseDrawable;
	private Drawable mCompassNeedleDrawable;

	/**
	 * Default resources, loaded lazily when the matching drawable field is null.
	 */
	private int mCompassNeedleResource = R.drawable.widget_compass_needle;
	private int mCompassRoseResource = R.drawable.widget_compass_rose;

	private int mCenterX = 0;
	private int mCenterY = 0;

	/**
	 * Ratio of view size to the suggested minimum; only the rose is scaled, not the needle.
	 */
	private float mScaleX = 1;
	private float mScaleY = 1;
	private float mRotation = 0;

	/**
	 * Instantiates a new compass view.
	 * 
	 * @param context
	 *            the context to associate the new view with
	 */
	public MapCompassView(Context context) {
		super(context);
	}

	/**
	 * Instantiates a new compass view.
	 * 
	 * @param context
	 *            the context to associate the new view with
	 * @param attrs
	 *            the attribute set to use to initialize this view (optional)
	 */
	public MapCompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Instantiates a new compass view.
	 * 
	 * @param context
	 *            the context to associate the new view with
	 * @param attrs
	 *            the attributes to set for this view
	 * @param defStyle
	 *            the default style to apply to this view. If 0, no style will
	 *            be applied (beyond what is included in the theme). This may
	 *            either be an attribute resource, whose value will be retrieved
	 *            from the current theme, or an explicit style resource.
	 */
	public MapCompassView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		configureBounds();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Scale and rotate both apply to the shared canvas, so the needle is drawn after the scale
		// too; restoring the saved count undoes both.
		int restoreCount = canvas.save();
		Drawable compassRoseDrawable = getCompassRoseDrawable();
		Drawable compassNeedleDrawable = getCompassNeedleDrawable();

		if (compassRoseDrawable != null) {
			canvas.scale(mScaleX, mScaleY, mCenterX, mCenterY);
			compassRoseDrawable.draw(canvas);
		}

		if (compassNeedleDrawable != null) {
			canvas.rotate(mRotation, mCenterX, mCenterY);
			compassNeedleDrawable.draw(canvas);
		}

		canvas.restoreToCount(restoreCount);
	}

	/**
	 * (Re)configure the bounds for the underlying needle and rose based on
	 * the current view size.
	 * <p>
	 * If either drawable is null, or the view has no size, a no-op occurs.
	 */
	public void configureBounds() {
		Drawable compassRoseDrawable = getCompassRoseDrawable();
		Drawable compassNeedleDrawable = getCompassNeedleDrawable();

		// Both drawables are needed because the minimum sizes below read both.
		if (compassRoseDrawable == null || compassNeedleDrawable == null) {
			return;
		}

		int w = getWidth();
		int h = getHeight();

		// Only returns when both sides are 0; a single zero side still configures.
		if (w == 0 && h == 0) {
			return;
		}

		mCenterX = w / 2;
		mCenterY = h / 2;

		// Example: a 200x200 view with a 100x100 minimum gives scale 2.
		mScaleX = (float) w / getSuggestedMinimumWidth();
		mScaleY = (float) h / getSuggestedMinimumHeight();

		// Centers the rose at its intrinsic size; the view-wide scale in onDraw enlarges it.
		int dx = (w - compassRoseDrawable.getMinimumWidth()) / 2;
		int dy = (h - compassRoseDrawable.getMinimumHeight()) / 2;

		compassRoseDrawable.setBounds(dx, dy, w - dx, h - dy);
		compassNeedleDrawable.setBounds(
				mCenterX - compassNeedleDrawable.getMinimumWidth() / 2,
				mCenterY - compassNeedleDrawable.getMinimumHeight() / 2,
				mCenterX + compassNeedleDrawable.getMinimumWidth()
				/ 2,
				mCenterY + compassNeedleDrawable.getMinimumHeight() / 2);
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		int compassWidth = getNeedleLength();
		// The rose is assumed non-null here; a getter that yields null throws.
		int roseWidth = getCompassRoseDrawable().getMinimumWidth();
		return Math.max(compassWidth, roseWidth);
	}

	@Override
	protected int getSuggestedMinimumHeight() {
		int needleHeight = getNeedleLength();
		int roseHeight = getCompassRoseDrawable().getMinimumHeight();
		return Math.max(needleHeight, roseHeight);
	}

	// Length of the needle's diagonal, so it fits at any rotation
	private int getNeedleLength() {
		Drawable drawable = getCompassNeedleDrawable();

		if (drawable == null) {
			return 0;
		}

		int w = drawable.getMinimumWidth();
		int h = drawable.getMinimumHeight();

		// The diagonal plus 1 keeps the needle inside at any angle; e.g. 30x40 gives 51.
		return (int) Math.sqrt(w * w + h * h) + 1;
	}

	/**
	 * Gets the compass needle drawable.
	 * 
	 * @return the compass needle drawable
	 */
	@SuppressWarnings("deprecation")
	public Drawable getCompassNeedleDrawable() {
		if (mCompassNeedleDrawable == null) {
			// Going through the setter also detaches any old drawable and recomputes bounds.
			setCompassNeedleDrawable(getResources().getDrawable(
					mCompassNeedleResource));
		}

		return mCompassNeedleDrawable;
	}

	/**
	 * Sets the compass needle drawable.
	 * 
	 * @param pCompassNeedleDrawable
	 *            the new compass needle drawable
	 */
	public void setCompassNeedleDrawable(Drawable pCompassNeedleDrawable) {
		if (mCompassNeedleDrawable != null) {
			// The old drawable is detached so it no longer calls back into this view.
			mCompassNeedleDrawable.setCallback(null);
			unscheduleDrawable(mCompassNeedleDrawable);
		}

		mCompassNeedleDrawable = pCompassNeedleDrawable;
		configureBounds();
	}

	/**
	 * Sets the compass needle resource.
	 * 
	 * @param pCompassNeedleResource
	 *            the new compass needle resource
	 */
	public void setCompassNeedleResource(int pCompassNeedleResource) {
		// Clearing the drawable makes the next get load the new resource; no redraw is requested
		// here.
		mCompassNeedleResource = pCompassNeedleResource;
		mCompassNeedleDrawable = null;
	}

	/**
	 * Sets the compass rose resource.
	 * 
	 * @param pCompassRoseResource
	 *            the new compass rose resource
	 */
	public void setCompassRoseResource(int pCompassRoseResource) {
		mCompassRoseResource = pCompassRoseResource;
		mCompassRoseDrawable = null;
	}

	/**
	 * Gets the compass rose drawable.
	 * 
	 * @return the compass rose drawable
	 */
	@SuppressWarnings("deprecation")
	public Drawable getCompassRoseDrawable() {
		if (mCompassRoseDrawable == null) {
			setCompassRoseDrawable(getResources().getDrawable(
					mCompassRoseResource));
		}

		return mCompassRoseDrawable;
	}

	/**
	 * Sets the compass rose drawable.
	 * 
	 * @param pCompassRoseDrawable
	 *            the new compass rose drawable
	 */
	public void setCompassRoseDrawable(Drawable pCompassRoseDrawable) {
		if (mCompassRoseDrawable != null) {
			mCompassRoseDrawable.setCallback(null);
			unscheduleDrawable(mCompassRoseDrawable);
		}

		mCompassRoseDrawable = pCompassRoseDrawable;
		configureBounds();
	}

	/**
	 * Gets the current rotation of the compass needle in degrees.
	 * 
	 * @return the rotation
	 */
	@Override
	public float getRotation() {
		return mRotation;
	}

	/**
	 * Sets the rotation of the compass needle in degrees and redraws the
	 * view.
	 * 
	 * @param pRotation
	 *            the new rotation
	 */
	@Override
	public void setRotation(float pRotation) {
		mRotation = pRotation;
		// Only a redraw is needed; bounds do not depend on rotation.
		invalidate();
	}
}
