/*
 * Flight-booking screen that loads a provider's widget URL in a JavaScript-enabled WebView with
 * cache, cookies and DOM storage. A WebViewClient tracks page loading to show or hide a loading
 * indicator. The client also counts navigations in mSessionDepth: the first link click after a
 * page has loaded stays inside the WebView, and each later click opens in an external browser and
 * is logged to analytics. onBackPressed relies on the same counter to step the WebView back once
 * before the host handles Back. The chapter and booking info come from saved state or arguments
 * and are saved again for recreation.
 */
package com.garsavex.activities.flights;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.models.ServerSideChapter;

public class FlightBookingFragment extends AbstractFragment {

    static final String KEY_FLIGHTS_CHAPTER = "KEY_FLIGHTS_CHAPTER";
    static final String KEY_FLIGHT_BOOKING_INFO = "KEY_FLIGHT_BOOKING_INFO";

    private ServerSideChapter mFlights;

    private FlightBookingInfo mFlightBookingInfo;

    private WebView mWebView;

    private View mLoadingIndicator;

    /** Whether the current page has been loaded */
    private boolean mPageLoaded;

    /** Shows how many pages on the session stack (used solely for Back button override). */
    private int mSessionDepth;


    @Override
    protected int getContentViewResourceId() {

        return R.layout.fragment_flight_booking;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Arguments must be parsed first because setTitle needs mFlights, and parsing throws if
        // either required value is absent.
        parseArguments(savedInstanceState);
        setTitle(mFlights.getTitle());
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // mContentView is inherited, and the views below are looked up from it.
        mContentView = super.onCreateView(inflater, container, savedInstanceState);

        // Reset session depth used for the Back button override
        mSessionDepth = 0;

        mWebView = (WebView) mContentView.findViewById(R.id.webview);
        mLoadingIndicator = mContentView.findViewById(R.id.loading_indicator);

        WebSettings webSettings = mWebView.getSettings();

        // Enable cache & cookies:
        CookieManager.getInstance().setAcceptCookie(true);
        // The app cache goes into the app's internal files directory from StorageManager.
        String path = StorageManager.getInstance().getInternalFilesDir().getAbsolutePath();
        webSettings.setAppCachePath(path);
        webSettings.setAppCacheEnabled(true);

        // Allow local storage:
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // The booking widget needs JavaScript and DOM storage to work inside the page.
        webSettings.setJavaScriptEnabled(true);

        // Override default text size to sane proportions:
        webSettings.setDefaultFontSize(getResources().getInteger(R.integer.text_size_default_webview));

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // Page callbacks can arrive after onDestroyView has nulled mLoadingIndicator, so
                // they do nothing once the view is destroyed.
                if (!isViewDestroyed()) {
                    mPageLoaded = false;
                    mLoadingIndicator.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                if (!isViewDestroyed()) {
                    mPageLoaded = true;
                    mLoadingIndicator.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                boolean shouldOverride = false;

                // Returning false lets the WebView load the URL itself. Before the first page
                // finishes loading, every URL, such as a redirect, loads inside the WebView. After
                // that, the first navigation raises the depth from 0 to 1 and stays inside, and
                // any later navigation is sent to an external browser instead.
                if (!isViewDestroyed() && mPageLoaded) {
                    if (mSessionDepth == 0) {
                        mSessionDepth++;
                    }
                    else {
                        // Open in external browser
                        AnalyticsManager.getInstance().logFlightBookingClicked(DataController.getInstance().getCurrentGuide());
                        startActivity(ActivityHelper.createExternalUrlIntent(url));
                        shouldOverride = true;
                    }
                }

                return shouldOverride;
            }
        });

        // The widget loads from the URL as stored, not from the HTTP variant that
        // FlightBookingInfo also derives.
        mWebView.loadUrl(mFlightBookingInfo.getWidgetUrl());

        return mContentView;
    }

    @Override
    public void onStart() {

        super.onStart();
        AnalyticsManager.getInstance().logScreenView(StaticScreenView.FLIGHTS);
    }

    @Override
    public void onDestroyView() {

        // The WebView and the indicator are released with the view, and onCreateView rebuilds
        // both.
        mWebView = null;
        mLoadingIndicator = null;
        super.onDestroyView();
    }

    /**
     * Saved state takes priority over the original arguments, which is why onSaveInstanceState
     * writes the same two keys.
     */
    private void parseArguments(Bundle savedInstanceState) {

        Bundle args = null;

        if (savedInstanceState != null) {
            args = savedInstanceState;
        }
        else {
            args = getArguments();
        }

        mFlights = (ServerSideChapter) args.getSerializable(KEY_FLIGHTS_CHAPTER);
        if (mFlights == null) {
            throw new IllegalArgumentException("Flights chapter must not be null!");
        }

        mFlightBookingInfo = (FlightBookingInfo) args.getSerializable(KEY_FLIGHT_BOOKING_INFO);
        if (mFlightBookingInfo == null) {
            throw new IllegalArgumentException("FlightBookingInfo must not be null!");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putSerializable(KEY_FLIGHTS_CHAPTER, mFlights);
        outState.putSerializable(KEY_FLIGHT_BOOKING_INFO, mFlightBookingInfo);
    }

    @Override
    public boolean onBackPressed() {

        boolean handled = false;

        // The depth can only be 0 or 1, so Back steps the WebView back at most once. After that it
        // returns false, so the host handles the press.
        if (mSessionDepth > 0) {
            mSessionDepth--;
            mWebView.goBack();
            handled = true;
        }

        return handled;
    }
}
