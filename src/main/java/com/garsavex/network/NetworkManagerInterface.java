package com.garsavex.network;

import java.util.concurrent.Future;

public interface NetworkManagerInterface {
	/**
	 * CONNECTED is also the default when no status has been saved.
	 */
	public static enum Status {
		CONNECTED, DISCONNECTED
	}
	
	/**
	 * Execute a request synchronously.
	 * 
	 * @param request the request to execute.
	 * @return the response.
	 */
	public <T extends Response> T execute(Request<T> request);
	
	/**
	 * Execute a request asynchronously.
	 * 
	 * @param <T> a response instance.
	 * @param request a request instance.
	 * @param listener a connection listener.
	 * @return the connection ID
	 */
	public <T extends Response> int executeAsync(final Request<T> request, final ConnectionListener<T> listener);
	
	/**
	 * Execute a request asynchronously getting a future.
	 * 
	 * @param <T> a response instance.
	 * @param request a request instance.
	 * @param listener a connection listener.
	 * @return the future
	 */
	public <T extends Response> Future<T> executeAsyncWithFuture(final Request<T> request, final ConnectionListener<T> listener);
	
	/**
	 * Cancel a request.
	 * 
	 * @param <T> a response instance.
	 * @param request a request instance.
	 */
	public <T extends Response> void cancel(Request<T> request);
	
	/**
	 * Clear the session (i.e. cookie store) for the HttpRequestHandler.
	 */
	public void clearSession();
	
	/**
	 * Gets the last known network status.
	 * 
	 * @return the status.
	 */
	public Status getStatus();

	/**
	 * Adds a network status listener.
	 * 
	 * @param listener the listener to add.
	 */
	public void addStatusListener(NetworkStatusListener listener);
	
	/**
	 * Remove a network status listener.
	 * 
	 * @param listener the listener to remove.
	 */
	public void removeStatusListener (NetworkStatusListener listener);
	
	/**
	 * Check if a connection is possible right now.
	 * 
	 * @return true if a connection is active.
	 */
	public boolean isActiveNetworkConnected();
}
