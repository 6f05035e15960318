package com.garsavex.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * RelativeLayout with 1:1 aspect ratio.
 */
public class SquareRelativeLayout extends AspectRatioRelativeLayout {

    /**
     * Creates an instance of {@link SquareRelativeLayout}.
     * @param context context
     * @param attrs attributes
     * @param defStyleAttr attribute default style
     */
    public SquareRelativeLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A 1:1 ratio makes height equal width; the context-only constructor passes the same ratio
        // to the superclass instead.
        applyAspectRatio(1F, 1F);
    }

    /**
     * Creates an instance of {@link SquareRelativeLayout}.
     * @param context context
     * @param attrs attributes
     */
    public SquareRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyAspectRatio(1F, 1F);
    }

    /**
     * Creates an instance of {@link SquareRelativeLayout}.
     * @param context context
     */
    public SquareRelativeLayout(final Context context) {
        super(context, 1F, 1F);
    }
}
