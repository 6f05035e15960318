/*
 * Keeps this layout out of the pressed state while its parent view is already pressed, so pressing
 * the parent does not also show this layout as pressed.
 */
package com.garsavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class NonPressWithParentRelativeLayout extends RelativeLayout {

    public NonPressWithParentRelativeLayout(final Context context) {
        super(context);
    }

    public NonPressWithParentRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public NonPressWithParentRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setPressed(final boolean pressing) {
        // Only a request to become pressed is blocked: a false value always reaches super, so the
        // layout can still be released, and a parent that is not a View never blocks the press.
        if (pressing && getParent() instanceof View && ((View)getParent()).isPressed()) {
            return;
        }
        super.setPressed(pressing);
    }
}
