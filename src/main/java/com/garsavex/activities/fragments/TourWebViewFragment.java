package com.garsavex.activities.fragments;

import android.os.Bundle;

/**
 * Shows a tour page. Links stay inside the web view so the tour can be browsed and booked there,
 * unless the caller passes {@link #KEY_USE_EXTERNAL_BROWSER}.
 */
public class TourWebViewFragment extends WebViewFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // A value the caller set, true or false, is kept. Only a missing key becomes false, which
        // keeps links inside the web view.
        if (arguments != null && !arguments.containsKey(KEY_USE_EXTERNAL_BROWSER)) {
            arguments.putBoolean(KEY_USE_EXTERNAL_BROWSER, false);
        }
    }
}
