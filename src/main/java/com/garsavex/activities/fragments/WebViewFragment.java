/*
 * Shows HTML in a WebView from one of three sources picked in onCreateView: literal text under
 * CONTENT_KEY, a raw resource under RESOURCE_HTML_KEY, or a URL under URL_KEY. Literal text has
 * its newlines turned into breaks and a linkify script from assets prepended. A URL is loaded
 * directly unless both replacement strings are set; then LoadExternalUrlTask downloads the page
 * off the main thread, and loadWithContent swaps the needle and loads the result with that URL as
 * base. After each page finishes, padding is injected by script, and tapped links are normalized
 * and may go to an external browser. A static flag requests a one-time cache clear on the next
 * view creation.
 */
package com.garsavex.activities.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garsavex.R;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Scanner;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebViewFragment extends AbstractFragment {

    //these keys might be used in sub-classes
    public static final String RESOURCE_HTML_KEY = "webview_resource_html";
    public static final String URL_KEY = "webview_url";
    public static final String CONTENT_KEY = "webview_content";
    public static final String TITLE_KEY = "webview_title";
    public static final String KEY_USE_EXTERNAL_BROWSER = "KEY_USE_EXTERNAL_BROWSER";

    public static final String LINKIFY_ALL_SCRIPT_FILENAME = "linkify_all.html";

    public static final String REPLACE_STRING_NEEDLE = "webview_replace_string_needle";
    public static final String REPLACE_STRING_REPLACEMENT = "webview_replace_string_replacement";

    protected WebView mWebView;
    private LoadExternalUrlTask mLoadExternalUrlTask;
    private ViewGroup mFooterContainer;
    private boolean mUseExternalBrowser;
    /**
     * Base URL for loadDataWithBaseURL. It is replaced by the page URL when that page is
     * downloaded for string replacement, so relative links in it resolve against the page.
     */
    private String mBaseUrl = "http://localhost/";

    /**
     * Shared by all instances: set through clearCache() and consumed by whichever instance next
     * creates its view.
     */
    private static volatile boolean clearCache;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.webview_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        findViewById(R.id.PreviewRestrictionOverlay_FullScreen).setVisibility(View.GONE);

        mWebView = (WebView) findViewById(R.id.webview);

        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.setOnClickListener(this);
        mWebView.setWebViewClient(new OfflineWebViewClient());
        mWebView.getSettings().setDefaultFontSize(getResources().getInteger(R.integer.text_size_default_webview));
        mWebView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.WebViewBackgroundColor));
        // The flag is reset before clearing, so only one view creation acts on each request.
        if (clearCache) {
            setClearCache(false);
            mWebView.clearCache(true);
        }

        mFooterContainer = (ViewGroup) findViewById(R.id.WebViewFragment_FooterContainer);


        String url = getArguments().getString(URL_KEY);
        String content = getArguments().getString(CONTENT_KEY);
        int resourceId = getArguments().getInt(RESOURCE_HTML_KEY, 0);
        // Links open in an external browser unless the argument is explicitly false.
        mUseExternalBrowser = getArguments().getBoolean(KEY_USE_EXTERNAL_BROWSER, true);


        // Content takes precedence over a resource, and a resource over the URL; a resource id of
        // 0 means none was given.
        if (content != null) {
            content = stringToHtml(content);
            loadWithContent(content, true);
        } else if (resourceId == 0) {
            loadExternalUrl(url);
        } else {
            InputStream raw = getResources().openRawResource(resourceId);
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(raw, "utf-8"));
                StringBuilder stringBuilder = new StringBuilder();
                String line;

                // readLine strips line breaks and the lines are joined without them, so the
                // resource HTML is loaded as one line.
                while ((line = in.readLine()) != null) {
                    stringBuilder.append(line);
                }
                in.close();
                loadWithContent(stringBuilder.toString(), false);
            } catch (IOException e) {
                // On a read error nothing is loaded and the web view stays empty.
                TwLog.e(getClass(), "error while reading a resource for webview", e);
            }
        }
        return mContentView;
    }

    @Override
    public void onDestroyView() {
        // Cancelling means onCancelled runs instead of onPostExecute, so the finished download
        // never touches mWebView after it is nulled below.
        if (mLoadExternalUrlTask != null) {
            mLoadExternalUrlTask.cancel(true);
            mLoadExternalUrlTask = null;
        }
        mWebView = null;
        mFooterContainer = null;
        super.onDestroyView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void loadWithContent(String content, boolean linkify) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        mWebView.getSettings().setJavaScriptEnabled(true);

        // Replacement runs before the linkify script is prepended, so the needle is never matched
        // inside that script.
        content = replaceHtmlString(content);

        if (linkify) {
            String linkifyScript = StorageHelper.readStringAsset(getResources().getAssets(), LINKIFY_ALL_SCRIPT_FILENAME);
            if (linkifyScript != null) {
                content = linkifyScript + content;
            } else {
                TwLog.e(getClass(), "Linkify script is missing in assets, linkification will not work! Please, check if you have valid html script in assets with name: " + LINKIFY_ALL_SCRIPT_FILENAME);
            }
        }

        // Loaded with mBaseUrl, which is the downloaded page's URL in the replacement case.
        mWebView.loadDataWithBaseURL(mBaseUrl, content, "text/html", "utf-8", null);
    }

    protected String stringToHtml(String content) {
        // Only line feeds are converted; a carriage return before one stays in the text.
        content = content.replace("\n", "<br>");
        return content;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadExternalUrl(String url) {
        // Without both replacement strings the WebView fetches the URL itself. Otherwise the page
        // is fetched as text so the needle can be swapped before display.
        if (!shouldReplaceString()) {
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.loadUrl(url);
        } else {
            mBaseUrl = url;
            mLoadExternalUrlTask = new LoadExternalUrlTask();
            mLoadExternalUrlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsManager.getInstance().onViewChange(getActivity(), getActivity().getClass().getName(), null, null);
    }

    // Methods for string replacing.

    private boolean shouldReplaceString() {
        String needle = getArguments().getString(REPLACE_STRING_NEEDLE);
        String replacement = getArguments().getString(REPLACE_STRING_REPLACEMENT);

        // Both strings must be non-empty, the same condition replaceHtmlString checks before
        // replacing.
        return !StringUtils.isEmptyString(needle) && !StringUtils.isEmptyString(replacement);
    }

    private String replaceHtmlString(String content) {
        String needle = getArguments().getString(REPLACE_STRING_NEEDLE);
        String replacement = getArguments().getString(REPLACE_STRING_REPLACEMENT);

        // Every occurrence of the needle is replaced; if either string is empty the content is
        // returned unchanged.
        if (!StringUtils.isEmptyString(content) && !StringUtils.isEmptyString(needle) && !StringUtils.isEmptyString(replacement)) {
            content = content.replace(needle, replacement);
        }

        return content;
    }

    /**
     * @return true if has opened external browser, false otherwise
     */
    private boolean openLink(Uri link) {
        // Returning false lets the WebView load the link itself.
        if (!mUseExternalBrowser) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(link);
        startActivity(intent);

        return true;
    }

    /**
     * The pixel sizes returned by these four getters are written into the body padding by
     * onPageFinished; subclasses may override each side separately.
     */
    protected float getPaddingTop() {
        return getResources().getDimensionPixelSize(R.dimen.padding_quarter);
    }

    protected float getPaddingBottom() {
        return getResources().getDimensionPixelSize(R.dimen.padding_quarter);
    }

    protected float getPaddingLeft() {
        return getResources().getDimensionPixelSize(R.dimen.padding_quarter);
    }

    protected float getPaddingRight() {
        return getResources().getDimensionPixelSize(R.dimen.padding_quarter);
    }

    private final class OfflineWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Skipped once the view is gone or the fragment is detached, because the padding
            // getters need resources.
            if (isViewDestroyed() || !isAdded()) {
                return;
            }

            // Values are in CSS shorthand order: top, right, bottom, left. For example, with a
            // quarter padding of 4 pixels the script sets '4.0px 4.0px 4.0px 4.0px', since floats
            // print with a decimal.
            view.loadUrl("javascript:(function(){ " +
                    "document.body.style.padding = '" + getPaddingTop() + "px " + getPaddingRight() + "px " + getPaddingBottom() + "px " + getPaddingLeft() + "px" + "'" +
                    "})();");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isViewDestroyed() || !isAdded()) {
                // Returning false leaves the URL to the WebView when the fragment can no longer
                // start an activity.
                return false;
            }
            url = fixUrl(url);

            return openLink(Uri.parse(url));
        }
    }

    private String fixUrl(String url) {
        url = url.trim();
        url = url.replace("\r", "");
        url = url.replace("\n", "");
        if (Uri.parse(url).getScheme() == null) {
            url = "http://" + url;
        }
        return url;
    }

    private class LoadExternalUrlTask extends AsyncTask<String, Void, Void> {

        private String mExternalContent = null;

        @Override
        protected void onPreExecute() {
            showWaitingDialog();
        }

        @Override
        protected Void doInBackground(String... params) {
            if (params != null && params.length != 0) {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(params[0]);
                try {
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    HttpEntity httpEntity = httpResponse.getEntity();
                    InputStream is = httpEntity.getContent();
                    // The \A delimiter makes next() return the whole stream as one token.
                    mExternalContent = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
                } catch (Exception e) {
                    // Any failure leaves mExternalContent null, and that null is what
                    // onPostExecute passes to loadWithContent.
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissWaitingDialog();
            // Runs on the main thread, so it can touch the WebView after the download.
            loadWithContent(mExternalContent, false);
        }
    }

    protected ViewGroup getFooterContainer() {
        return mFooterContainer;
    }

    /**
     * Only sets the flag; the cache is cleared when the next instance creates its view.
     */
    public static void clearCache() {
        setClearCache(true);
    }

    /**
     * Synchronized writes, paired with the volatile field, let any thread set or reset the
     * request.
     */
    private static synchronized void setClearCache(boolean val) {
        clearCache = val;
    }
}
