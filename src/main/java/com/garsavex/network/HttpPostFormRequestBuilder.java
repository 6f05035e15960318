package com.garsavex.network;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * Builds a form-encoded POST; the Content-Type header is added up front and stays first in the
 * header list.
 */
public class HttpPostFormRequestBuilder {
	HttpPost mPost;
	List<NameValuePair> mParams;
	List<NameValuePair> mHeaders;
	
	public HttpPostFormRequestBuilder(String url) {
		mPost = new HttpPost(url);
		mParams = new ArrayList<NameValuePair>();
		mHeaders = new ArrayList<NameValuePair>();
		mHeaders.add(new NameValuePair("Content-Type", "application/x-www-form-urlencoded"));
	}

	/**
	 * Adds a new value to the content entity. The values will be encoded as UTF-8 in the order they are added.
	 * 
	 * @param key the name of the parameter.
	 * @param value the value of the parameter.
	 */
	public HttpPostFormRequestBuilder addParameter(String key, Object value) {
		// Key and value are percent-encoded here, so the body can be joined later without further
		// escaping; a null value is sent as "null".
		mParams.add(new NameValuePair(Uri.encode(key), Uri.encode(String.valueOf(value))));
		return this;
	}

	/**
	 * Adds a new header to the request.
	 * 
	 * @param key The name of the header to add.
	 * @param value The header's value.
	 */
	public HttpPostFormRequestBuilder addHeader(String key, String value) {
		// Header names and values are also percent-encoded, so a value like "a b" is sent as
		// "a%20b".
		mHeaders.add(new NameValuePair(Uri.encode(key), Uri.encode(String.valueOf(value))));
		return this;
	}
	
	/**
	 * Builds the actual request.
	 */
	public HttpPost build() {

		// Add headers.
		for (NameValuePair f : mHeaders) {
			mPost.addHeader(f.getName(), f.getValue());
		}
		
		// Create the entity.
		StringBuilder b = new StringBuilder();
		for (int i = 0, j = mParams.size(); i < j; i++) {
			NameValuePair f = mParams.get(i);
			// Joins parameters as "k1=v1&k2=v2", with no leading or trailing '&'; with no
			// parameters the body is empty.
			if (i > 0) {
				b.append('&');
			}
			b.append(f.getName()).append('=').append(f.getValue());
		}
		try {
			mPost.setEntity(new StringEntity(b.toString(), "UTF-8"));
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("Could not add entity to request!", e);
		}
		
		return mPost;
	}

}
