/*
 * Describes one HTTP request: a base URL plus query parameters and headers that are turned into an
 * Apache HttpUriRequest, along with a cancel flag, a connection id and a retry count for whoever
 * executes it. The constructor fixes the base URL once, applying a subclass protocol override or
 * falling back to http. build() appends an optional path and the query parameters to that URL, and
 * buildMethod() wraps the result in a GET and copies the headers onto it. Subclasses supply
 * buildResponse(), which turns the raw HttpResponse, or the exception from executing the request,
 * into their typed Response.
 */
package com.garsavex.network;

import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class Request<T extends Response> implements Serializable {

	private static final long serialVersionUID = -6801974325046807791L;

	public static final String CONTENT_TYPE_APPLICATION_FORM_URL_ENCODED = "application/x-www-form-urlencoded";

	public static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";

	public static final SimpleDateFormat HEADER_DATE_PATTERN_RFC1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);

	public static final int DEFAULT_CONNECTION_ID = -1;

	/**
	 * Keys in both maps are stored trimmed and lower-cased, so a key that differs only by case or
	 * surrounding spaces replaces the earlier value.
	 */
	private Map<String, String> mQueryParams = new HashMap<String, String>();

	private Map<String, String> mHeaderParams = new HashMap<String, String>();

	private boolean cancelled = false;

	private int mConnectionId = DEFAULT_CONNECTION_ID;

	private URL mBaseUrl;

	private int retryCount = 0;

	protected Request(URL url) {
		// getOverrideProtocol() is called while the base constructor runs, so an override must not
		// rely on subclass fields, which are not yet initialized at that point.
		final String overrideProtocol = getOverrideProtocol();

		if (overrideProtocol != null && !overrideProtocol.equals("http") && !overrideProtocol.equals("https") && !overrideProtocol.equals("ftp")) {
			throw new IllegalStateException("Invalid override protocol: " + overrideProtocol);
		}

		final String protocol = url.getProtocol();

		try {

			if (overrideProtocol != null) {
				// An override keeps host, port and file but drops user info and fragment of the
				// given URL.
				mBaseUrl = new URL(overrideProtocol, url.getHost(), url.getPort(), url.getFile());
			} else if (protocol == null || protocol.isEmpty()) {
				// No port is passed here, so the URL falls back to the protocol's default port.
				mBaseUrl = new URL("http", url.getHost(), url.getFile());
			} else {
				mBaseUrl = url;
			}

		} catch (MalformedURLException mue) {
			throw new IllegalArgumentException("Invalid host!", mue);
		}
	}

	protected Request(String url) throws MalformedURLException {
		this(new URL(url));
	}

	public void cancel() {
		this.cancelled = true;
	}

	protected HttpUriRequest buildMethod() throws MalformedURLException {
		HttpUriRequest uriRequest = new HttpGet(build());
		setHeaders(uriRequest);
		return uriRequest;
	}

	protected void setHeaders(HttpUriRequest request) {
		Set<Map.Entry<String, String>> headers = mHeaderParams.entrySet();
		for (Map.Entry<String, String> entry : headers) {
			request.addHeader(entry.getKey(), entry.getValue());
		}
	}

	public String build() throws MalformedURLException {
		return build("");
	}

	protected String build(String path) throws MalformedURLException {
		StringBuilder sb = new StringBuilder(mBaseUrl.toString());
		sb.append(TextUtils.isEmpty(path) ? "" : path);
		int i = 0;
		Set<Map.Entry<String, String>> params = mQueryParams.entrySet();
		for (Map.Entry<String, String> entry : params) {
			sb.append(i == 0 ? '?' : '&');
			sb.append(entry.getKey()).append('=').append(entry.getValue());
			i++;
		}
		return sb.toString();
	}

	public void addHeader(String key, String value) {
		mHeaderParams.put(key.trim().toLowerCase(Locale.US), value.trim());
	}

	public void addIfModifiedSinceHeader(Date ifModifiedSince) {
		String pattern = HEADER_DATE_PATTERN_RFC1123.format(ifModifiedSince);
		addHeader(HEADER_IF_MODIFIED_SINCE, pattern);
	}

	public void addQueryParams(String key, Object value) {
		// The value goes through String.valueOf, is trimmed and is then URI-encoded, so a null
		// value becomes the text null.
		mQueryParams.put(key.trim().toLowerCase(Locale.US), Uri.encode(String.valueOf(value).trim()));
	}

	public Map<String, String> getQueryParams() {
		return mQueryParams;
	}

	public void setQueryParams(Map<String, String> params) {
		// Replaces the map itself, so later addQueryParams calls write into the map passed here.
		this.mQueryParams = params;
	}

	public final String getProtocol() {
		return mBaseUrl.getProtocol();
	}

	public String getHost() {
		return mBaseUrl.getHost();
	}

	public int getPort() {
		return mBaseUrl.getPort();
	}

	public abstract T buildResponse(final HttpResponse httpResponse, final Exception e);

	public boolean isCancelled() {
		return cancelled;
	}

	public int getConnectionId() {
		return mConnectionId;
	}

	protected void setConnectionId(int connectionId) {
		this.mConnectionId = connectionId;
	}

	protected String getOverrideProtocol() {
		return null;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public int getRetryCount() {
		return retryCount;
	}
}
