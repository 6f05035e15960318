/*
 * Shows the app's version details and an "about us" page loaded as HTML. When the view is created,
 * a text line with version, billing method and device hash is filled in first. If no content is
 * cached, the page is requested from the API server's host in the app's language. On a successful
 * response the style and title blocks are stripped and the result is rendered. The stripped HTML
 * is kept in a field that is saved with the instance state, so a recreated fragment can show it
 * without another request.
 */
package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.BuildConfig;
import com.garsavex.R;
import com.garsavex.api.ApiManager;
import com.garsavex.billing.BillingFactory;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.HtmlRequest;
import com.garsavex.network.HtmlResponse;
import com.garsavex.network.Request;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

public class AboutUsFragment extends AbstractFragment {

    /**
     * The same key is used to write the stripped HTML in onSaveInstanceState and to read it back
     * in onCreate.
     */
    private static final String KEY_ABOUT_US_CONNTENT = "ABOUT_US_CONTENT";

    // Removes embedded style and title blocks before the HTML is rendered
    private static final Pattern STRIPPING_PATTERN = Pattern.compile("<style>.*</style>|<title>.*</title>", Pattern.DOTALL);

    /**
     * Holds the stripped HTML, or null while nothing has loaded; onCreateView uses null as the
     * signal to start a request.
     */
    private String mAboutUsContent;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_about_us;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no saved state, or with null saved, the field stays null and onCreateView fetches
        // the page.
        mAboutUsContent = savedInstanceState != null ? savedInstanceState.getString(KEY_ABOUT_US_CONNTENT) : null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the cache here means a view rebuilt on this same instance requests the page
        // again instead of reusing the old HTML.
        mAboutUsContent = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mContentView = super.onCreateView(inflater, container, savedInstanceState);

        {
            final TextView versionString = (TextView) findViewById(R.id.version_string);
            // Gives text such as "2.1 (42)", built from the version name and the version code in
            // parentheses.
            final String assetsVersion = BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")";

            // Up to three lines are shown, separated by newlines: the version, the billing
            // method's toString, and the device's UA hash.
            versionString.setText(
                assetsVersion+
                    (!BuildConfig.BUILD_TYPE.toLowerCase().contains("release") ? " release" : "")
                    +'\n'+
                    BillingFactory.getBillingMethod(getActivity()).toString()
                    +'\n'+
                    DeviceInfo.getInstance().getUaHash()
            );
        }

        // Cached content is rendered at once and the loading indicator is hidden, so no request is
        // made.
        if (mAboutUsContent != null) {
            final TextView contentView = (TextView) findViewById(R.id.content);
            contentView.setText(Html.fromHtml(mAboutUsContent));
            findViewById(R.id.loading_indicator).setVisibility(View.GONE);
        } else {
            final URL server = ApiManager.getInstance().getApiRequestServerUrl();

            // The string resource is a format whose placeholder receives the key of the current
            // app language.
            final String aboutUsUrlSuffix = String.format(getString(R.string.network_aboutus_url_suffix),
                    LanguageManager.getInstance().getAppLanguage().getKey());
            try {
                // The host and port of the API server are reused; the scheme is always plain http.
                getAsync(new HtmlRequest(new URL("http://" + server.getAuthority() + aboutUsUrlSuffix)), new ConnectionListener<HtmlResponse>() {
                    @Override
                    public void onStart(Request<HtmlResponse> request) {}

                    @Override
                    public void onCancel(Request<HtmlResponse> request) {}

                    @Override
                    public void onError(Request<HtmlResponse> request, Exception e) {}

                    @Override
                    public void onFinish(Request<HtmlResponse> request, HtmlResponse response) {
                        // Non-OK responses and callbacks that arrive after the view is destroyed
                        // are ignored, and the loading indicator then stays visible.
                        if (response.isHttpStatusOk() && !isViewDestroyed()) {
                            // Stripping happens before the HTML is stored, so both the cached copy
                            // and the saved copy are already cleaned.
                            mAboutUsContent = STRIPPING_PATTERN.matcher(response.getHtml()).replaceAll("");
                            // The TextView and the indicator are changed inside runOnUiThread
                            // rather than directly in the callback.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final TextView contentView = (TextView) findViewById(R.id.content);
                                    contentView.setText(Html.fromHtml(mAboutUsContent));
                                    findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                });
            } catch (MalformedURLException e) {
            }
        }

        return mContentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If nothing has loaded yet, null is saved, and the next onCreate restores null, which
        // triggers a new fetch.
        outState.putString(KEY_ABOUT_US_CONNTENT, mAboutUsContent);
    }

}
