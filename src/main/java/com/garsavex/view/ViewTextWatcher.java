package com.garsavex.view;

import android.text.Editable;
import android.widget.EditText;

/**
 * Interface used to watch text changes in a view.
 */
public interface ViewTextWatcher {

    /**
     * Same as the TextWatcher callbacks, plus the text field that fired them.
     */
    void beforeTextChanged(EditText editText, CharSequence s, int start, int count, int after);

    void onTextChanged(EditText editText, CharSequence s, int start, int before, int count);

    void afterTextChanged(EditText editText, Editable s);
}
