package com.garsavex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;

/**
 * A {@link android.widget.RelativeLayout}-derived class that scales itself to match a
 * specific aspect ratio. The layout will automatically detect the smallest available
 * bounds and fill them. For example, if a view with layout_width="match_parent" and
 * layout_height="wrap_content" is to be laid out in an area that has a maximum
 * size of 1080x1600, and the aspect ratio for the view is 16:9, the resultant view
 * size will be 1080x607.
 * <p/>
 * The correct configuration for this layout is to use match-parent to size the width and
 * set the height to zero.
 */
public class AspectRatioRelativeLayout extends RelativeLayout {
    /**
     * Values of 0 or below mean unconfigured and fall back to plain RelativeLayout measuring.
     */
    private float mWidthAspect;
    private float mHeightAspect;

    /**
     * Instantiates a new aspect ratio relative layout.
     *
     * @param context      the {@link Context} we are within
     * @param attrs        the {@link AttributeSet} that defines the fixed aspect ratio
     * @param defStyleAttr the default style to apply to this view. If 0, no style will be applied (beyond
     *                     what is included in the theme). This may either be an attribute resource, whose value
     *                     will be retrieved from the current theme, or an explicit style resource.
     */
    public AspectRatioRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAspectRatio(attrs);
    }

    /**
     * Instantiates a new aspect ratio relative layout.
     *
     * @param context the {@link Context} we are within
     * @param attrs   the {@link AttributeSet} that defines the fixed aspect ratio
     */
    public AspectRatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAspectRatio(attrs);
    }

    /**
     * Instantiates a new aspect ratio relative layout.
     *
     * @param context      the {@link Context} we are within
     * @param widthAspect  the width aspect ratio for this component. For example, if the width compared to the height is 16:9, this value should be 16.
     * @param heightAspect the height aspect ratio for this component. For example, if the width compared to the height is 16:9, this value should be 9.
     */
    public AspectRatioRelativeLayout(Context context, float widthAspect, float heightAspect) {
        this(context);
        applyAspectRatio(widthAspect, heightAspect);
    }

    private AspectRatioRelativeLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Also guards the divisions below against zero.
        if (mWidthAspect <= 0.0f || mHeightAspect <= 0.0f) {
            TwLog.w(getClass().getSimpleName(), "Aspect ratio not configured, or configured " +
                    "incorrectly. Width aspect is " + mWidthAspect + " and height aspect is " +
                    mHeightAspect + ".\nIgnoring aspect ratio and falling back to standard " +
                    "RelativeLayout behavior.");

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

            float size;

            // When both sizes are known, the smaller side drives the other; if one is 0, as with
            // height set to zero, the known side drives.
            if (measuredWidth > 0 && measuredHeight > 0) {
                size = Math.min(measuredWidth, measuredHeight);
            } else {
                size = Math.max(measuredWidth, measuredHeight);
            }

            // Example: width 1080, height 1600 at 16:9 gives size 1080, so height = 9 * 1080 / 16
            // = 607.
            if (size == measuredWidth) {
                // The cast truncates, so 607.5 becomes 607.
                measuredHeight = (int) (mHeightAspect * size / mWidthAspect);
            } else {
                // Example: width 1600, height 900 at 16:9 gives size 900, so width = 16 * 900 / 9
                // = 1600.
                measuredWidth = (int) (mWidthAspect * size / mHeightAspect);
            }

            // Both sides are forced EXACTLY so children and the parent see the computed size, not
            // the incoming mode.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Called from the XML constructors; missing attributes leave both aspects at 0, which disables
     * the ratio.
     */
    protected void applyAspectRatio(AttributeSet attrs) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.AspectRatioRelativeLayout,
                0,
                0);

        // Index 0 is the width aspect, index 1 the height aspect
        mWidthAspect = a.getFloat(0, 0.0f);
        mHeightAspect = a.getFloat(1, 0.0f);

        // TypedArrays are pooled and must be recycled after reading.
        a.recycle();
    }

    /**
     * Applies an aspect ratio to the layout. If possible, this method should be called by your subclass' constructor.
     * If this call isn't possible, however, you can update the aspect ratio at any time after instantiation.
     * However, ideally, this method should be called before the first call to {@link #onMeasure(int, int)} , or the
     * results may not be as expected. To explicitly trigger a remeasure you can call {@link #requestLayout()} .
     * <p/>
     * You must call this method in order to configure the aspect ratio with values other than those defined by the
     * {@link AttributeSet} used to instantiate this object.
     *
     * @param widthAspect  the width aspect ratio for this component. For example, if the width compared to the height is 16:9, this value should be 16.
     * @param heightAspect the height aspect ratio for this component. For example, if the width compared to the height is 16:9, this value should be 9.
     */
    public void applyAspectRatio(float widthAspect, float heightAspect) {
        // No remeasure is requested; call requestLayout() if the view has already been measured.
        mWidthAspect = widthAspect;
        mHeightAspect = heightAspect;
    }
}
