/*
 * Callback that receives a NetworkManagerInterface.Status through onStatusChanged.
 */
package com.garsavex.network;

public interface NetworkStatusListener {

	public void onStatusChanged(NetworkManagerInterface.Status status);

}
