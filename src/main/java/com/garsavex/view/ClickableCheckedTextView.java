package com.garsavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

/**
 * A {@link CheckedTextView} that toggles its checked state when clicked. The listener is only
 * told about changes made by the user's click, not about {@link #setChecked(boolean)} calls.
 */
public class ClickableCheckedTextView extends CheckedTextView {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(ClickableCheckedTextView view, boolean checked);
    }

    private OnCheckedChangeListener mOnCheckedChangeListener;

    public ClickableCheckedTextView(Context context) {
        super(context);
        // A TextView is not clickable by default. This is needed so that touches reach
        // performClick and toggle the check.
        setClickable(true);
    }

    public ClickableCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public ClickableCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    @Override
    public boolean performClick() {
        // Toggled before super.performClick() so that any OnClickListener already sees the new
        // state.
        toggle();
        boolean handled = super.performClick();
        // Called only from a click, after the click listeners, so setChecked calls from code never
        // reach this listener.
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, isChecked());
        }
        return handled;
    }
}
