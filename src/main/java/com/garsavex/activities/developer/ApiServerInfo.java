/*
 * Holds the API server's startup time, branch name, recent commits and push notification
 * templates. It keeps one shared instance in memory, backed by a serialized file in internal
 * storage. getInstance returns the cached instance, or loads it from the file, or falls back to an
 * empty instance. refresh sends an asynchronous request. A response with OK HTTP and API status
 * replaces the instance, rewrites the file and posts an ApiServerInfoRefreshedEvent on the default
 * EventBus.
 */
package com.garsavex.activities.developer;

import com.garsavex.AppState;
import com.garsavex.helpers.FileHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.api.DeveloperOptionsGetServerInfoRequest;
import com.garsavex.network.api.DeveloperOptionsGetServerInfoResponse;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class ApiServerInfo implements Serializable
{
	private static final String API_SERVER_INFO_FILE_NAME = "server.inf";

	private static volatile ApiServerInfo instance;

	/**
	 * These defaults remain only when the constructor gets a null response, which gives an empty
	 * placeholder.
	 */
	private String       startupTime             = "";
	private String       branchName              = "";
	private List<String> lastCommits             = Collections.emptyList();
	private List<String> pushNotificationTemplates = Collections.emptyList();

	public ApiServerInfo ( DeveloperOptionsGetServerInfoResponse response )
	{
		if( response != null ) {
			startupTime = response.getStartupTime();
			branchName = response.getBranchName();
			lastCommits = response.getLastCommits();
			// Only the templates are wrapped unmodifiable; the commits list is stored as the
			// response returned it.
			pushNotificationTemplates = Collections.unmodifiableList( response.getPushNotificationTemplates() );
		}
	}

	public static ApiServerInfo getInstance ()
	{
		if( instance != null ) {
			return instance;
		}
		else {
			// Try to restore from storage, falling back to an empty instance
			instance = (ApiServerInfo)FileHelper.loadObject(
				new File( StorageManager.getInstance().getInternalFilesDir(), API_SERVER_INFO_FILE_NAME ) );

			// A null load result leads to an empty instance. That placeholder is cached in memory
			// but not written to the file.
			instance = (instance != null) ? instance : new ApiServerInfo( null );

			return instance;
		}
	}

	private static void setInstance ( ApiServerInfo info )
	{
		// Order matters: the instance is set before the event is posted, so subscribers calling
		// getInstance already see the new data. The file is written before posting.
		instance = info;

		FileHelper.writeObject(
				instance, new File( StorageManager.getInstance().getInternalFilesDir(), API_SERVER_INFO_FILE_NAME ) );

		EventBus.getDefault().post( new ApiServerInfoRefreshedEvent( instance ) );
	}

	public String getStartupTime ()
	{
		return startupTime;
	}

	public String getBranchName ()
	{
		return branchName;
	}

	public List<String> getLastCommits ()
	{
		return lastCommits;
	}

	public List<String> getPushNotificationTemplates ()
	{
		return pushNotificationTemplates;
	}

	public static void refresh ()
	{
		DeveloperOptionsGetServerInfoRequest request = new DeveloperOptionsGetServerInfoRequest(
			AppState.getInstance().getApplicationContext() );

		NetworkManager.getInstance().executeAsync( request, new ApiServerInfoRefreshListener() );
	}

	public static final class ApiServerInfoRefreshedEvent
	{
		final ApiServerInfo apiServerInfo;

		public ApiServerInfoRefreshedEvent ( ApiServerInfo apiServerInfo )
		{
			this.apiServerInfo = apiServerInfo;
		}
	}

	//==============================================================================================
	// ConnectionListener
	//==============================================================================================
	private static final class ApiServerInfoRefreshListener
			implements ConnectionListener<DeveloperOptionsGetServerInfoResponse>
	{
		@Override
		public void onStart ( Request<DeveloperOptionsGetServerInfoResponse> request )
		{
		}

		@Override
		public void onCancel ( Request<DeveloperOptionsGetServerInfoResponse> request )
		{
		}

		@Override
		public void onError ( Request<DeveloperOptionsGetServerInfoResponse> request, Exception exception )
		{
		}

		@Override
		public void onFinish ( Request<DeveloperOptionsGetServerInfoResponse> request,
				DeveloperOptionsGetServerInfoResponse response )
		{
			// Only a response with OK status on both HTTP and API levels replaces the instance.
			// Errors, cancels and failed statuses keep the previous data.
			if( response.isHttpStatusOk() && response.isApiStatusOK() ) {
				setInstance( new ApiServerInfo( response ) );
			}
		}
	}
}
