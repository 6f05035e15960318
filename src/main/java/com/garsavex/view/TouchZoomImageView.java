package com.garsavex.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Enhanced image view in which the user can drag the image around and zoom in and out.
 */
public class TouchZoomImageView extends ImageView {

    /**
     * Zoom-in stops once the matrix x scale exceeds this value.
     */
    private float mMaximumZoomScale = 15;
    /**
     * Intrinsic drawable size, read in init and again on each center zoom out.
     */
    private int mDrawableWidth = 0;
    private int mDrawableHeight = 0;

    private final MultiTouchListener mMultiTouchListener = new MultiTouchListener();
    private boolean mDoCenterZoomOut = false;

    /**
     * Creates an instance of {@link TouchZoomImageView}.
     * @param context context
     */
    public TouchZoomImageView(final Context context) {
        super(context);
        init();
    }

    /**
     * Creates an instance of {@link TouchZoomImageView}.
     * @param context context
     * @param attrs attribute set
     */
    public TouchZoomImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Creates an instance of {@link TouchZoomImageView}.
     * @param context context
     * @param attrs attributes
     * @param defStyle default style
     */
    public TouchZoomImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        takeMeasures();
        setOnTouchListener(mMultiTouchListener);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Deferred to layout because centering needs the view's real width and height, which are
        // zero before layout.
        if (mDoCenterZoomOut) {
            mMultiTouchListener.centerZoomOut();
            mDoCenterZoomOut = false;
        }
    }

    /** Sets the image to be "center zoom out" when the view is laid out. */
    public void centerZoomOut() {
        mDoCenterZoomOut = true;
    }

    private boolean takeMeasures() {
        boolean success = false;

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            mDrawableWidth = drawable.getIntrinsicWidth();
            mDrawableHeight = drawable.getIntrinsicHeight();
            success = true;
        }

        return success;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Uses the parent's current size, which is 0 x 0 until the parent has been laid out once.
        final ViewParent parent = getParent();
        if (parent instanceof View) {
            // Use the parent's size, because this view matches the parent in size
            setMeasuredDimension(((View) parent).getWidth(), ((View) parent).getHeight());
        } else {
            // In the unlikely case where the parent isn't a view, use the default onMeasure behavior.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private class MultiTouchListener extends MultiTouchGestures {

        /** The image view's matrix as we are doing the gesture. */
        private Matrix mMatrixDuringGesture = new Matrix();

        /** Helper object (we use only 1 of these because garbage collection). */
        private Matrix mHelperMatrix = new Matrix();

        /** Helper array. */
        private float[] mMatrixReadout = new float[9];

        public MultiTouchListener() {
            setImageMatrix(mMatrixDuringGesture);
        }

        /** Sets the matrix so the image is fitted within the image view dimensions "center zoom out" style. */
        public void centerZoomOut() {
            final int width = getWidth();
            final int height = getHeight();

            takeMeasures();
            mMatrixDuringGesture = new Matrix();
            // Integer division centers the drawable, e.g. drawable 1000 wide in a 400 view shifts
            // by -300. The scale then fits it: min(400/1000, 300/600) = 0.4.
            mMatrixDuringGesture.postTranslate(-(mDrawableWidth - width)/2, -(mDrawableHeight - height)/2);

            final float scaleX = (float)width/(float)mDrawableWidth;
            final float scaleY = (float)height/(float)mDrawableHeight;
            final float scale = Math.min(scaleX, scaleY);
            // Scaling about the view center keeps the centered image centered.
            mMatrixDuringGesture.postScale(scale, scale, width/2, height/2);

            setImageMatrix(mMatrixDuringGesture);
        }

        @Override
        protected void onGestureStart(final View v, final GestureType type) {
           // Each gesture starts from the matrix currently shown.
           mMatrixDuringGesture.set(getImageMatrix());
        }

        @Override
        protected void onGestureEnd(final View v, final GestureType type) {
            setImageMatrix(mMatrixDuringGesture);
        }

        @Override
        protected void onZoom(final View v, final PointF relFocus, final float prevSpan, final float curSpan) {
            // Ratio of finger spans: 200 px to 300 px zooms by 1.5.
            final float scale = curSpan / prevSpan;

            mHelperMatrix.set(mMatrixDuringGesture);
            mHelperMatrix.postScale(scale, scale, relFocus.x, relFocus.y);
            mHelperMatrix.getValues(mMatrixReadout);

            final int width = getWidth();
            final int height = getHeight();

            final float[] rect = new float[] {0, 0, mDrawableWidth, mDrawableHeight};
            mHelperMatrix.mapPoints(rect);
            final float curWidth = rect[2] - rect[0];
            final float curHeight = rect[3] - rect[1];

            // Zooming in stops at the maximum scale, and the image must stay larger than the image view in at least
            // one dimension.
            if ((mMatrixReadout[Matrix.MSCALE_X] > mMaximumZoomScale && scale >= 1)
                    || (curWidth <= width && curHeight <= height)) {
                return;
            }

            mMatrixDuringGesture.set(mHelperMatrix);
            setImageMatrix(mMatrixDuringGesture);
        }

        @Override
        protected void onDrag(final View v, final PointF curLoc, final float dx, final float dy) {
            mHelperMatrix.set(mMatrixDuringGesture);
            mHelperMatrix.postTranslate(dx, dy);
            mHelperMatrix.getValues(mMatrixReadout);

            // Calculate the transformed rectangle...
            final float[] rect = new float[] {0, 0, mDrawableWidth, mDrawableHeight};
            mHelperMatrix.mapPoints(rect);

            final int width = getWidth();
            final int height = getHeight();

            final float curWidth = rect[2] - rect[0];
            final float curHeight = rect[3] - rect[1];

            // When the image is smaller than the view on an axis, the bounds become the view size
            // minus, and equal to, the image size.
            float[] boundingRect = new float[4]; // left, top, right, bottom
            if (curWidth > width) {
                boundingRect[0] = 0;
                boundingRect[2] = width;
            } else {
                boundingRect[0] = width - curWidth;
                boundingRect[2] = curWidth;
            }
            if (curHeight > height) {
                boundingRect[1] = 0;
                boundingRect[3] = height;
            } else {
                boundingRect[1] = height - curHeight;
                boundingRect[3] = curHeight;
            }

            // Movement on an axis is allowed while the image still covers the bound on that side,
            // or when the motion heads back toward it.
            boolean canDoAxisX = (rect[0] <= boundingRect[0] || dx < 0) && (rect[2] >= boundingRect[2] || dx > 0);
            boolean canDoAxisY = (rect[1] <= boundingRect[1] || dy < 0) && (rect[3] >= boundingRect[3] || dy > 0);
            boolean canDoDrag = canDoAxisX || canDoAxisY;

            if (!canDoDrag) {
                return;
            }

            // Execute the drag again, but this time restricting movement to only the allowed axis.
            if (canDoAxisX && !canDoAxisY) {
                mHelperMatrix.set(mMatrixDuringGesture);
                mHelperMatrix.postTranslate(dx, 0);
            } else if (canDoAxisY && !canDoAxisX) {
                mHelperMatrix.set(mMatrixDuringGesture);
                mHelperMatrix.postTranslate(0, dy);
            }

            mMatrixDuringGesture.set(mHelperMatrix);
            setImageMatrix(mMatrixDuringGesture);
        }
    }

}
