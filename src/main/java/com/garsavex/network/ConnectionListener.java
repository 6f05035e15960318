/*
 * Callbacks for a request's lifecycle: HttpRequestHandler calls onStart first, then either
 * onCancel, or onError when there is an exception, followed by onFinish.
 */
package com.garsavex.network;

public interface ConnectionListener<T extends Response> {
	public void onStart(Request<T> request);
	public void onCancel(Request<T> request);
	public void onError(Request<T> request, Exception e);
	public void onFinish(Request<T> request, T response);
}
