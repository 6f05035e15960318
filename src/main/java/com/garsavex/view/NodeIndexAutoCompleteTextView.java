package com.garsavex.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

/**
 * Autocomplete field whose dropdown opens on focus and whose back key first hides the keyboard,
 * then the dropdown.
 */
public class NodeIndexAutoCompleteTextView extends AutoCompleteTextView {

    Context mContext;

    /**
     * True after a back press hid the keyboard; a touch or any other key clears it, so the next
     * back hides the keyboard again.
     */
    boolean keyboardHiddenAfterBackButtonPress;

    public NodeIndexAutoCompleteTextView(final Context context) {
        super(context);
        mContext = context;
    }

    public NodeIndexAutoCompleteTextView(final Context context,
            final AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public NodeIndexAutoCompleteTextView(final Context context,
            final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * Always true, so filtering and the dropdown run even when the text is empty.
     */
    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    protected void onFocusChanged(final boolean focused, final int direction,
            final Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Show the dropdown as soon as the view gains focus.
        if (focused) {
            performFiltering(getText(), 0);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // A touch may reopen the keyboard, so the next back press should hide it again.
        keyboardHiddenAfterBackButtonPress = false;
        return super.onTouchEvent(event);
    }

    @Override
    public void onTextChanged(final CharSequence text, final int start,
            final int lengthBefore, final int lengthAfter) {
        // Intentionally does nothing.
    }

    /**
     * Picking a dropdown item never writes the item into the field.
     */
    @Override
    protected void replaceText(final CharSequence text) {
        // Don't allow replace.
    }

    @Override
    public boolean dispatchKeyEventPreIme(final KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            // We need to implement custom behavior for the android navigation.back button:
            if (android.view.KeyEvent.KEYCODE_BACK == event.getKeyCode()
                    && (keyboardHiddenAfterBackButtonPress == false || isPopupShowing())) {

                // If this is the first time the user pressed back, and the keyboard is open: hide it.
                if (keyboardHiddenAfterBackButtonPress == false) {
                    final InputMethodManager mgr = (InputMethodManager) mContext
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(getWindowToken(), 0);
                    keyboardHiddenAfterBackButtonPress = true;
                } else {
                    // Otherwise, hide the dropdown.
                    dismissDropDown();
                }
                // The back press has been consumed.
                return true;

            } else {
                // If a key besides back is pressed: reset the keyboardHiddenAfterPress flag.
                keyboardHiddenAfterBackButtonPress = false;
            }
        }

        // Use the default implementation.
        return super.dispatchKeyEventPreIme(event);
    }
}
