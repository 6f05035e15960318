/*
 * Contract for executing a typed request with a listener and connection id, and for clearing
 * session state.
 */
package com.garsavex.network;

public interface RequestHandler {

	public <T extends Response, U extends Request<T>> T execute(U request, ConnectionListener<T> listener, int connectionId);

	public void clearSession();

}
