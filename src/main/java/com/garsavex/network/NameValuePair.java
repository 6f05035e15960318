package com.garsavex.network;

/**
 * A name and a value, as HttpPostFormRequestBuilder keeps its parameters and headers.
 */
public class NameValuePair {

	private final String mName;

	private final String mValue;

	/**
	 * Neither argument is checked, so the name and the value may be null.
	 */
	public NameValuePair(String name, String value) {
		mName = name;
		mValue = value;
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}
}
