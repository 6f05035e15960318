package com.garsavex.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * This class forwards the {@link TextWatcher} callbacks of an {@link EditText} to a {@link ViewTextWatcher},
 * together with the view they came from.
 */
public final class ViewTextWatcherProxy {

    private final EditText mView;
    private ViewTextWatcher mViewTextWatcher;

    /**
     * Creates a new instance of ViewTextWatcherProxy
     * @param view The view to get text changed events for.
     */
    public ViewTextWatcherProxy(final EditText view) {
        mView = view;
        // The internal watcher is registered only once the view has handled its pending messages.
        view.post(new Runnable() {

            @Override
            public void run() {
                // A new internal watcher is added per proxy; two proxies on one view both forward.
                mView.addTextChangedListener(new TextWatcherInternal());
            }
        });
    }

    /**
     * Null stops forwarding; the internal watcher stays registered on the view.
     */
    public void setViewTextWatcher(final ViewTextWatcher viewTextWatcher) {
        mViewTextWatcher = viewTextWatcher;
    }

    private final class TextWatcherInternal implements TextWatcher {

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            if (mViewTextWatcher != null) {
                mViewTextWatcher.beforeTextChanged(mView, s, start, count, after);
            }
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            if (mViewTextWatcher != null) {
                mViewTextWatcher.onTextChanged(mView, s, start, before, count);
            }
        }

        @Override
        public void afterTextChanged(final Editable s) {
            if (mViewTextWatcher != null) {
                mViewTextWatcher.afterTextChanged(mView, s);
            }
        }
    }

}
