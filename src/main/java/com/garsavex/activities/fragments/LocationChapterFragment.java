/*
 * Shows one chapter's HTML text in a WebView, with an author banner above it. onCreateView reads
 * the Chapter from the arguments and decorates the banner. If the arguments say so, it
 * base64-decodes and inflates the text, then loads it into the WebView under a localhost base URL.
 * OfflineWebViewClient injects body padding once the page finishes and hands every link to an
 * ACTION_VIEW intent. A static flag set by clearCache() makes the next created view flush the
 * WebView cache once.
 */
package com.garsavex.activities.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.Base64;
import com.garsavex.helpers.Base64DecoderException;
import com.garsavex.helpers.ModelHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Chapter;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class LocationChapterFragment extends AbstractFragment {

	public static final String INTENT_KEY_LOCATION_CHAPTER = "LocationChapterActivity_Chapter";
	public static final String INTENT_KEY_BASE64_DEFLATE = "LocationChapterActivity_B64_Deflate";

	public static final int WIKIPEDIA_AUTHOR_ID = 10;

	/**
	 * Shared by all instances: clearCache() sets it, and the next onCreateView reads it and resets
	 * it.
	 */
	private static volatile boolean clearCache = false;

	@Override
	protected int getContentViewResourceId() {
		return R.layout.location_chapter_layout;
	}

    @Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

        // Read by the getPadding* getters when OfflineWebViewClient injects padding, so it must be
        // set before the page loads.
        mDefaultPadding = (float) getResources().getDimensionPixelSize(R.dimen.padding_quarter);

		Chapter chapter = (Chapter) getArguments().getSerializable(INTENT_KEY_LOCATION_CHAPTER);

		//do decorations
		this.decorateAuthorLogo(chapter);

		//load chapter text into WebView
		WebView content = (WebView) findViewById(R.id.location_chapter_view__content);
		//is set when flushing the cache has been request:
		if (clearCache) {
			// The flag is reset before clearing, so one request flushes the cache for exactly one
			// view.
			setClearCache(false);
			content.clearCache(true);
		}
        content.getSettings().setDefaultFontSize(getResources().getInteger(R.integer.text_size_default_webview));
        content.getSettings().setAllowFileAccess(false);
		content.getSettings().setJavaScriptEnabled(true);
		content.setOnClickListener(this);
        content.setWebViewClient(new OfflineWebViewClient());

		String text = chapter.getChapterText();
		// If decoding fails, text keeps the still-encoded input, which is loaded anyway after the
		// error dialog is shown.
		if (getArguments().getBoolean(INTENT_KEY_BASE64_DEFLATE, false)) {
			try {
				text = this.uncompressBase64Deflated(text);
			} catch (Exception e) {
				TwLog.e(getClass(), "corrupt data, could not decompress chapter:" + chapter, e);
				this.getDialogManager().showError(this.getString(R.string.common_corrupt_data));
			}
		}
		// Relative links in the chapter resolve against this base; following them goes through
		// shouldOverrideUrlLoading.
		content.loadDataWithBaseURL("http://localhost/", text, "text/html",
				"utf-8", null);

		return mContentView;
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsManager.getInstance().onViewChange(this.getActivity(), this.getActivity().getClass().getName(), null, null);
	}

	/**
	 * Decompress the base64 encoded, deflated aka. zipped string
	 *
	 * @throws DataFormatException
	 * @throws Base64DecoderException
	 */
	private String uncompressBase64Deflated(String text) throws DataFormatException, Base64DecoderException {
		byte[] bytes = Base64.decode(text);
		Inflater decompressor = new Inflater();
		decompressor.setInput(bytes);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// The loop drains the output in 1024-byte chunks; for example, 2500 inflated bytes take
		// three passes of 1024, 1024 and 452.
		while (!decompressor.finished()) {
			int count = decompressor.inflate(buf, 0, 1024);
			// All input was supplied up front, so a zero result that asks for more input or a
			// dictionary can never progress; without this check the loop would spin forever.
			if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) {
				// incomplete stream, inflating would never finish
				throw new DataFormatException("incomplete deflate data");
			}
			baos.write(buf, 0, count);
		}
		// The bytes are turned into a String with the platform default charset.
		return baos.toString();
	}

	/**
	 * Decorates the author logo, if showing the logo is
	 * enables in application configuration. If disabled, the
	 * ImageView and TextView are emptied.
	 *
	 * @param chapter - the chapter to be displayed (no null check done)
	 */
	private void decorateAuthorLogo(Chapter chapter) {
		ImageView authorLogo = (ImageView) findViewById(R.id.location_chapter_view__author_img);
		TextView by = (TextView) findViewById(R.id.location_chapter_view__by);

		if (this.getResources().getBoolean(R.bool.showEssentialsAndFeedsAuthor)) {

			int imgRes = ModelHelper.authorImageResourceForAuthorId(chapter.getAuthorId());
			LinearLayout authorLayout = (LinearLayout) findViewById(R.id.location_chapter_author_container);
			authorLayout.setBackgroundColor(this.getPrimaryColor());

			// The drawable resource empty means the author has no logo, so the whole banner
			// container is hidden.
			if (imgRes != R.drawable.empty) {
				authorLogo.setImageResource(imgRes);
			} else {
				authorLayout.setVisibility(View.GONE);
			}
			authorLogo.setOnClickListener(this);
            try {
                // The Uri tag is what onClick uses to open the source. If parsing throws, the tag
                // stays unset and clicks fall through to super.onClick.
                authorLogo.setTag(Uri.parse(chapter.getUrl()));
            } catch (Exception e) {
                TwLog.w(this.getClass(), "chapter has no real url:" + chapter.getUrl(), e);
            }
            // For this author id the byline is replaced with the Creative Commons license text.
            if (chapter.getAuthorId() == WIKIPEDIA_AUTHOR_ID) {
                by.setText(R.string.common_license_creative_commons);
            }
		} else {
            authorLogo.setImageDrawable(null);
            by.setText("");
		}
	}

	private void openLink(Uri uri) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(uri);
		this.startActivity(i);
	}

	@Override
	public void onClick(View v) {
		// A Uri tag is set only on the author logo in decorateAuthorLogo.
		if (v.getTag() instanceof Uri) {
            try {
                this.openLink((Uri)v.getTag());
            } catch (Exception e) {
                TwLog.w(this.getClass(), "chapter has no real url:" + v.getTag(), e);
            }
		}
        else {
            super.onClick(v);
        }
	}

	private final class OfflineWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
            // The page can finish after the fragment's view is gone or it is detached; injection
            // is skipped then.
            if (!LocationChapterFragment.this.isViewDestroyed() && LocationChapterFragment.this.isAdded()) {
                // The floats concatenate with a decimal part; for example, 8 px padding gives
                // '8.0px 8.0px 8.0px 8.0px'.
                view.loadUrl("javascript:(function(){ document.body.style.padding = '" + LocationChapterFragment.this.getPaddingTop() + "px " + LocationChapterFragment.this.getPaddingRight() + "px " + LocationChapterFragment.this.getPaddingBottom() + "px " + LocationChapterFragment.this.getPaddingLeft() + "px'})();");
            }
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				LocationChapterFragment.this.openLink(Uri.parse(url));
			} catch (ActivityNotFoundException e) {
				TwLog.w(LocationChapterFragment.this.getClass(), "no app can open link:" + url, e);
			}
			// Returning true stops the WebView from navigating itself, so it keeps showing the
			// chapter while the link opens elsewhere.
			return true;
		}
	}

    private float mDefaultPadding;

    /**
     * Every side returns the same default; they are protected so a subclass can change single
     * sides.
     */
    protected float getPaddingTop() {
        return mDefaultPadding;
    }

    protected float getPaddingBottom() {
        return mDefaultPadding;
    }

    protected float getPaddingLeft() {
        return mDefaultPadding;
    }

    protected float getPaddingRight() {
        return mDefaultPadding;
    }

	/**
	 * Synchronized writes of the shared flag; reads in onCreateView rely on it being volatile.
	 */
	private static synchronized void setClearCache(boolean flag) {
		clearCache = flag;
	}

	/**
	 * Clears WebView cache next time chapter is called
	 */
	public static void clearCache() {
		setClearCache(true);
	}
}
