/*
 * Loads a notification page into a WebView behind a loading indicator. It then injects JavaScript
 * that reads button text, button URL and two colours from the page and reports them through a
 * JavaScript interface, whose callbacks hop to the UI thread and restyle the screen. Half a second
 * after the first page finishes, the content fades in. The mDialog flag, read in onCreate,
 * switches layout, orientation handling, padding and how closing works.
 */
package com.garsavex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.ContainerDialogFragment;
import com.garsavex.deeplink.UriPathIntentRouter;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;

/**
 * Fragment for presenting promotions or other notifications. Relays necessary parameters through javascript
 * magic to configure colours/buttons and intent routing.
 */
public class WebViewNotificationFragment extends AbstractFragment {

	private static final String KEY_DIALOG = "KEY_DIALOG";
	private static final String KEY_PAGE_URL = "KEY_PAGE_URL";
	private static final String KEY_BUTTON_URL = "KEY_BUTTON_URL";
	private static final String KEY_BUTTON_TEXT = "KEY_BUTTON_TEXT";

	/**
	 * Each statement reads one element's innerText by id and passes it to the same-named method of
	 * the TwWebviewNotification interface; the trailing void 0 keeps the javascript: URL from
	 * replacing the page with a result.
	 */
	private static final String JAVASCRIPT_LOAD_VALUES_FROM_PAGE = "javascript:TwWebviewNotification.onButtonTextLoaded(document.getElementById('tw_button_text').innerText); "
			+ "TwWebviewNotification.onButtonUrlLoaded(document.getElementById('tw_button_url').innerText); "
			+ "TwWebviewNotification.onAccentColorLoaded(document.getElementById('tw_button_color').innerText); "
			+ "TwWebviewNotification.onBackgroundColorLoaded(document.getElementById('tw_background_color').innerText); void 0";

	/**
	 * True when the fragment is nested in a ContainerDialogFragment rather than filling
	 * WebViewNotificationActivity.
	 */
	private boolean mDialog;

	/**
	 * Set on the first onPageFinished, so injection and reveal run once per instance and the
	 * loading indicator does not fade in again.
	 */
	private boolean mPageLoaded;

	private WebView mWebView;
	private Button mPrimaryAction;
	private View mCloseAction;
	private ProgressBar mLoadingIndicator;

	private String mPageUrl;
	private String mButtonUrl;
	private String mButtonText;

	@Override
	protected int getContentViewResourceId() {
		// Reads mDialog, which is only set in onCreate, so the layout must be requested after
		// that.
		return mDialog ? R.layout.fragment_webview_notification_dialog : R.layout.fragment_webview_notification;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parseArguments(savedInstanceState);
		setHasOptionsMenu(true);

		Activity activity = getActivity();
		// Dialog mode locks the current orientation; full-screen mode forces portrait and only
		// calls lockOrientation when the device is already portrait.
		if (mDialog) {
			// always lock orientation in dialog
			ActivityHelper.lockOrientation(activity);
		} else {
			int currentOrientation = activity.getResources().getConfiguration().orientation;
			if (currentOrientation != Configuration.ORIENTATION_PORTRAIT) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				// only lock the current orientation if the device already is in portrait mode
				ActivityHelper.lockOrientation(activity);
			}
		}
	}

	private void parseArguments(Bundle savedInstanceState) {
		// Saved state takes precedence over the arguments so a recreated fragment keeps its mode;
		// both bundles use the keys written by newIntent and onSaveInstanceState.
		Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();

		mPageUrl = bundle.getString(KEY_PAGE_URL);
		if (TextUtils.isEmpty(mPageUrl)) {
			throw new IllegalArgumentException("Must pass a page URL!");
		}

		mDialog = bundle.getBoolean(KEY_DIALOG);
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		if (!mDialog) {
			// in non-dialog mode, show a close icon and make the app bar background empty
			AppCompatActivity activity = (AppCompatActivity) getActivity();
			ActionBar actionBar = activity.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
				actionBar.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.empty));
			}
		}

		mPrimaryAction = (Button) findViewById(R.id.webview_notification_primary_action);
		// The button, close view, web view and indicator all start fully transparent, and the
		// button disabled; showContent reveals them once the page is ready.
		mPrimaryAction.setAlpha(0F);
		mPrimaryAction.setEnabled(false);
		mPrimaryAction.setOnClickListener(this);

		mCloseAction = findViewById(R.id.webview_notification_close_action);
		// The close view is optional in the layout and shown only in dialog mode, since
		// full-screen mode closes through the app bar's close icon.
		if (mCloseAction != null) {
			mCloseAction.setOnClickListener(this);
			mCloseAction.setVisibility(mDialog ? View.VISIBLE : View.GONE);
			mCloseAction.setAlpha(0F);
		}

		mWebView = (WebView) findViewById(R.id.webview_notification_webview);
		// Caching is switched off and cleared so each show fetches the page afresh.
		mWebView.getSettings().setAppCacheEnabled(false);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.clearCache(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// The name must match the TwWebviewNotification object used in
		// JAVASCRIPT_LOAD_VALUES_FROM_PAGE.
		mWebView.addJavascriptInterface(new WebViewNotificationJavascriptInterface(this), "TwWebviewNotification");
		mWebView.setInitialScale(1);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setAlpha(0F);

		mLoadingIndicator = (ProgressBar) findViewById(R.id.webview_notification_loading_indicator);
		mLoadingIndicator.setAlpha(0F);

		if (!TextUtils.isEmpty(mButtonText)) {
			mPrimaryAction.setText(mButtonText);
		}

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Once the view is destroyed the WebView handles the URL itself; otherwise each
				// navigation becomes an external URL intent and the WebView does not load it.
				if (isViewDestroyed()) {
					return false;
				}

				Intent externalUrlIntent = ActivityHelper.createExternalUrlIntent(url);
				startActivity(externalUrlIntent);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (!isViewDestroyed() && !mPageLoaded) {
					mLoadingIndicator.animate().alpha(1F).setDuration(300).setInterpolator(new AccelerateInterpolator()).start();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (isViewDestroyed()) {
					return;
				}

				if (!mPageLoaded) {
					mPageLoaded = true;

					// Injection waits for the first finished page so the elements being read
					// exist.
					mWebView.loadUrl(JAVASCRIPT_LOAD_VALUES_FROM_PAGE);
					// Values are in CSS pixels; e.g. full-screen with a 56 dp app bar and 16 dp
					// padding yields '56.0px 16.0px 0.0px 16.0px', dialog mode '24.0px 10.0px
					// 0.0px 10.0px'.
					mWebView.loadUrl("javascript:document.body.style.padding = '" + getPaddingTop() + "px " + getPaddingRight() + "px " +
							getPaddingBottom() + "px " + getPaddingLeft() + "px'; void 0");
					// The 500 ms delay gives the injected callbacks time to apply text and colours
					// before the content is revealed.
					mWebView.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!isViewDestroyed()) {
								showContent();
							}
						}
					}, 500);
				}
			}
		});

		mWebView.loadUrl(mPageUrl);

		return mContentView;
	}

	private float getPaddingTop() {
		Resources resources = getResources();
		// Divides the pixel dimension by density to get dp, e.g. 168 px at density 3.0 gives 56.0;
		// dialog mode uses a fixed 24.
		return mDialog ? 24F : resources.getDimensionPixelSize(R.dimen.app_bar_height) / resources.getDisplayMetrics().density;
	}

	private float getPaddingRight() {
		Resources resources = getResources();
		return mDialog ? 10F : resources.getDimensionPixelSize(R.dimen.padding_regular) / resources.getDisplayMetrics().density;
	}

	private float getPaddingBottom() {
		return 0F;
	}

	private float getPaddingLeft() {
		Resources resources = getResources();
		return mDialog ? 10F : resources.getDimensionPixelSize(R.dimen.padding_regular) / resources.getDisplayMetrics().density;
	}

	private void showContent() {
		mPrimaryAction.setEnabled(true);
		mPrimaryAction.animate().alpha(1F).setDuration(300).setInterpolator(new AccelerateInterpolator()).start();
		if (mCloseAction != null) {
			mCloseAction.animate().alpha(1F).setDuration(300).setInterpolator(new AccelerateInterpolator()).start();
		}
		if (!mDialog) {
			View contentContainer = findViewById(R.id.webview_notification_content_container);
			ViewCompat.setElevation(contentContainer, getResources().getDimension(R.dimen.elevation_navigation_layer));
		}
		mWebView.animate().alpha(1F).setDuration(300).setInterpolator(new AccelerateInterpolator()).start();
		mLoadingIndicator.animate().alpha(0F).setDuration(300).setInterpolator(new AccelerateInterpolator()).start();
		// The indicator leaves the layout 350 ms later, just after its 300 ms fade-out ends.
		mLoadingIndicator.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isViewDestroyed()) {
					mLoadingIndicator.setVisibility(View.GONE);
				}
			}
		}, 350);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The empty switch means any item, including home/up, closes the notification and consumes
		// the event.
		switch (item.getItemId()) {
			default:
				break;
		}
		close();
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.webview_notification_primary_action:
				if (!TextUtils.isEmpty(mButtonUrl)) {
					try {
						// The button URL is parsed as an intent URI, marked browsable and stripped
						// of component and selector, so only UriPathIntentRouter or an external
						// URL intent decides the target.
						Intent uriIntent = Intent.parseUri(mButtonUrl, 0);
						uriIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						uriIntent.setComponent(null);
						uriIntent.setSelector(null);
						Intent intent = new UriPathIntentRouter().routeIntent(uriIntent, getActivity()
								.getApplicationContext());
						// A null route means no in-app screen matched, so the URL opens
						// externally.
						if (intent == null) {
							intent = ActivityHelper.createExternalUrlIntent(mButtonUrl);
						}
						startActivity(intent);
					} catch (URISyntaxException e) {
						TwLog.e(getClass(), "Could not determine push notification intent from URI!");
					}
				}

				// fall through
			case R.id.webview_notification_close_action:
				// Reached by the close view and, by fall-through, by every primary button tap,
				// whether or not a URL opened or parsing failed.
				close();
				break;
			default:
				break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_PAGE_URL, mPageUrl);
		outState.putString(KEY_BUTTON_URL, mButtonUrl);
		outState.putString(KEY_BUTTON_TEXT, mButtonText);
		outState.putBoolean(KEY_DIALOG, mDialog);
	}

	@Override
	public void onDestroyView() {
		// The delayed runnables and page callbacks that touch these views check isViewDestroyed
		// first.
		mWebView = null;
		mPrimaryAction = null;
		mLoadingIndicator = null;
		mCloseAction = null;
		super.onDestroyView();
	}

	@Override
	public boolean onBackPressed() {
		close();
		// always consume event, even in non-dialog mode
		return true;
	}

	private void close() {
		// Full-screen mode finishes the activity; dialog mode unlocks orientation and dismisses
		// the parent, and does nothing unless the parent is a ContainerDialogFragment.
		if (!mDialog) {
			finish();
		} else {
			Fragment parentFragment = getParentFragment();
			if (parentFragment != null && parentFragment instanceof ContainerDialogFragment) {
				ActivityHelper.unlockOrientation(getActivity());
				ContainerDialogFragment dialog = (ContainerDialogFragment) parentFragment;
				dialog.dismiss();
			}
		}
	}

	@Override
	public void finish() {
		// The slide-down mirrors the slide-up in WebViewNotificationActivity.show; dialog mode has
		// no transition.
		if (!mDialog) {
			ActivityHelper.transitionSlideDown(getActivity());
		}
		super.finish();
	}

	/**
	 * The extras double as fragment arguments: show passes intent.getExtras() to the
	 * ContainerDialogFragment in dialog mode.
	 */
	public static Intent newIntent(String pageUrl, boolean dialog, Context context, Class<? extends Activity> activityClass) {
		Intent intent = new Intent(context, activityClass);
		intent.putExtra(KEY_PAGE_URL, pageUrl);
		intent.putExtra(KEY_DIALOG, dialog);
		return intent;
	}

	private void onButtonTextLoaded(String text) {
		if (!isViewDestroyed()) {
			// Stored so onCreateView can reapply it if the view is recreated.
			mButtonText = text;
			mPrimaryAction.setText(text);
		}
	}

	private void onButtonUrlLoaded(String url) {
		mButtonUrl = url;
	}

	private void onAccentColorLoaded(int color) {
		if (!isViewDestroyed()) {
			ViewHelper.setSelectorBackgroundColor(mPrimaryAction, color);
		}
	}

	private void onBackgroundColorLoaded(int color) {
		if (mDialog) {
			return;
		}

		// in non-dialog mode, use the page's background color as primary color and keep the app bar background empty
		setPrimaryColor(color);

		// The action bar background is cleared again after setPrimaryColor so the app bar stays
		// empty over the page.
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.empty));
		}
	}

	/**
	 * Bridge exposed to page JavaScript; it holds the fragment weakly so the WebView does not keep
	 * it alive, and each method drops the call when the fragment is gone or not added.
	 */
	private static final class WebViewNotificationJavascriptInterface {

		private final WeakReference<WebViewNotificationFragment> fragment;

		private WebViewNotificationJavascriptInterface(WebViewNotificationFragment fragment) {
			this.fragment = new WeakReference<>(fragment);
		}

		@JavascriptInterface
		public void onButtonTextLoaded(final String text) {
			final WebViewNotificationFragment fragment = this.fragment.get();
			if (fragment == null || !fragment.isAdded()) {
				return;
			}

			// JavaScript interface methods are called off the UI thread, so view work goes through
			// runOnUiThread.
			fragment.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fragment.onButtonTextLoaded(text);
				}
			});
		}

		@JavascriptInterface
		public void onButtonUrlLoaded(final String url) {
			final WebViewNotificationFragment fragment = this.fragment.get();
			if (fragment == null || !fragment.isAdded()) {
				return;
			}

			fragment.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fragment.onButtonUrlLoaded(url);
				}
			});
		}

		@JavascriptInterface
		public void onAccentColorLoaded(final String colorString) {
			// Parsing happens on the calling thread before the fragment check; e.g. '#FF8800'
			// becomes an opaque orange int.
			final int color = Color.parseColor(colorString);

			final WebViewNotificationFragment fragment = this.fragment.get();
			if (fragment == null || !fragment.isAdded()) {
				return;
			}

			fragment.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fragment.onAccentColorLoaded(color);
				}
			});
		}

		@JavascriptInterface
		public void onBackgroundColorLoaded(final String colorString) {
			final int color = Color.parseColor(colorString);

			final WebViewNotificationFragment fragment = this.fragment.get();
			if (fragment == null || !fragment.isAdded()) {
				return;
			}

			fragment.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fragment.onBackgroundColorLoaded(color);
				}
			});
		}

	}

}
