/*
 * Process-wide singleton that runs Requests on a fixed thread pool through a replaceable
 * RequestHandler and keeps a connected or disconnected status for listeners. initialize must be
 * called before any execute, since it creates the handler, the connectivity service and the pool.
 * Every path leads into the private execute, which sends only while the status is CONNECTED and
 * checks real connectivity again after a null or failed response, which may change the status and
 * notify listeners. Changing the timeout divider rebuilds the handler so the new timeouts apply.
 */
package com.garsavex.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NetworkManager implements NetworkManagerInterface {
	
	/**
	 * The holder class defers creation until the first getInstance call and relies on class
	 * initialization for thread safety.
	 */
	private static final class LazyHolder {
		private static final NetworkManager INSTANCE = new NetworkManager();
	}
	
	/**
	 * Static, so connection ids are unique across the process, starting at 0.
	 */
	private static IdSequencer connectionIdSeq = new IdSequencer();
	
	public static NetworkManager getInstance() {
		return LazyHolder.INSTANCE;
	}
	
	private ExecutorService mThreadPool;
	private ConnectivityManager mConnectivityManager;
	private volatile RequestHandler mRequestHandler;
	/**
	 * HttpRequestHandler divides its configured timeouts by this; initialize sets it to 1.
	 */
	private int mTimeoutDivider;
	/**
	 * Null until getStatus first loads it from preferences.
	 */
	private NetworkManagerInterface.Status mStatus = null;
	private ArrayList<NetworkStatusListener> mStatusListeners = new ArrayList<NetworkStatusListener>();
	private Context mApplicationContext;
	
	/**
	 * Initialize this object with an application context.
	 * 
	 * @param context the application context to use.
	 */
	public void initialize(Context context) {
		// Only the first call takes effect; later calls are ignored.
		if (mApplicationContext == null) {
			mApplicationContext = context.getApplicationContext();
			mTimeoutDivider = 1;
			
			// The stored status is loaded before any request can check it.
			getStatus();
			// The handler is built after mTimeoutDivider is set, because its constructor divides
			// by it.
			setRequestHandler(new HttpRequestHandler(context, this));
			mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			mThreadPool = Executors.newFixedThreadPool(context.getResources().getInteger(R.integer.network_threadpool_size));
		}
	}
	
	@Override
	public <T extends Response> T execute(Request<T> request) {
		SynchronousRequest<T> sr = new SynchronousRequest<T>(request);
		mThreadPool.submit(sr);
		// The caller blocks, polling every 10 ms until the worker sets done; interrupts are
		// swallowed, so the wait goes on.
		while (!sr.done) {
			// TODO: Improve to wait/notify system.
			try {
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
				// ignore
			}
		}
		// Null when the request was skipped, cancelled, or threw.
		return sr.response;
	}
	
	@Override
	public <T extends Response> int executeAsync(final Request<T> request, final ConnectionListener<T> listener) {
		// The id is set before the task is submitted, so the returned id matches the request at
		// once.
		request.setConnectionId(connectionIdSeq.next());
		mThreadPool.submit(new Callable<T>() {
			@Override
			public T call() {
				Response response;
				// Exceptions are logged and turned into a null result so the task does not end
				// with an exception.
				try {
					response = execute(request, listener);
				}
				catch (Exception e) {
					TwLog.e(getClass(), "unhandelable exception", e);
					response = null; // present none
				}
				return (T) response;
			}
		});
		return request.getConnectionId();
	}
	
	@Override
	public <T extends Response> Future<T> executeAsyncWithFuture(final Request<T> request, final ConnectionListener<T> listener) {
		request.setConnectionId(connectionIdSeq.next());
		// The Future yields the response, or null when execution threw or nothing was sent.
		return mThreadPool.submit(new Callable<T>() {
			@Override
			public T call() {
				Response response;
				try {
					response = execute(request, listener);
				}
				catch (Exception e) {
					TwLog.e(getClass(), "Unhandleable exception.", e);
					response = null; // present none
				}
				return (T) response;
			}
		});
	}
	
	@Override
	public <T extends Response> void cancel(Request<T> request) {
		// Only marks the request; HttpRequestHandler checks that mark before and after sending.
		request.cancel();
	}
	
	@Override
	protected void finalize() throws Throwable {
		mThreadPool.shutdown();
		super.finalize();
	}
	
	/**
	 * Synchronous execution.
	 * 
	 */
	private <T extends Response> T execute(Request<T> request, ConnectionListener<T> listener) {
		Response response = null;
		// While the status is DISCONNECTED nothing is sent and response stays null.
		if (mStatus == Status.CONNECTED) {
			response = mRequestHandler.execute(request, listener, 0);
		}
		
		// A null or failed response triggers a real connectivity check, which can set the status
		// back to CONNECTED so the next request is sent.
		if (response == null || response.requestFailed()) {
			isActiveNetworkConnected();
		}
		
		return (T) response;
	}
	
	@Override
	public void clearSession() {
		mRequestHandler.clearSession();
	}
	
	/**
	 * Gets the last known network status.
	 * 
	 * @return the status.
	 */
	public synchronized NetworkManagerInterface.Status getStatus() {
		if(mStatus == null){
			UserSharedPreferences sp = DataController.getInstance().getUserSharedPreferences();
			String status = sp.getNetworkStatus();
			// A stored name must match an enum constant or valueOf throws; with nothing stored the
			// status starts as CONNECTED.
			mStatus = status != null ? NetworkManagerInterface.Status.valueOf(status) : NetworkManagerInterface.Status.CONNECTED;
			notifyStatusListeners();
		}
		return mStatus;
	}
	
	@Override
	public void addStatusListener(NetworkStatusListener listener) {
		// Duplicates are ignored, so each listener is told once per change.
		if (!mStatusListeners.contains(listener)) {
			mStatusListeners.add(listener);
		}
	}
	
	/**
	 * Checks if any active network connections are available.
	 * 
	 * @return true if any connections are available, false otherwise.
	 */
	@Override
	public synchronized boolean isActiveNetworkConnected() {
		boolean connected = false;
		// Needs mConnectivityManager, which initialize sets.
		android.net.NetworkInfo net = mConnectivityManager.getActiveNetworkInfo();
		// CONNECTING counts as connected, and listeners are notified only when the status actually
		// changes.
		if (net != null && (net.getState() == NetworkInfo.State.CONNECTED || net.getState() == NetworkInfo.State.CONNECTING)) {
			connected = true;
			if (mStatus != Status.CONNECTED) {
				mStatus = Status.CONNECTED;
				notifyStatusListeners();
			}
		}
		else {
			if (mStatus != Status.DISCONNECTED) {
				mStatus = Status.DISCONNECTED;
				notifyStatusListeners();
			}
		}
		return connected;
	}
	
	/**
	 * Checks if wifi network connection is available.
	 * 
	 * @return if wifi available return true, else false
	 */
	public boolean isWifiConnected() {
		boolean connected = false;
		// Returns false instead of failing when called before initialize.
		if (mConnectivityManager != null) {
			NetworkInfo wifi = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifi != null && wifi.isConnected()) {
				connected = true;
			}
		}
		return connected;
	}
	
	private void notifyStatusListeners() {
		// Null entries are dropped first; listeners run on whichever thread changed the status.
		mStatusListeners.removeAll(Collections.singleton((NetworkStatusListener) null));
		if (!mStatusListeners.isEmpty()) {
			for (NetworkStatusListener listener : mStatusListeners) {
				listener.onStatusChanged(mStatus);
			}
		}
	}
	
	public int getTimeoutDivider() {
		return mTimeoutDivider;
	}
	
	public void setTimeoutDivider(int timeoutDivider) {
		// Example: setting 2 halves both timeouts through a new handler; setting the current value
		// again does nothing.
		if (timeoutDivider < 1) {
			throw new IllegalArgumentException("Divider must be greater or equal to 1!");
		}
		else if (timeoutDivider != mTimeoutDivider) {
			mTimeoutDivider = timeoutDivider;
			// The client is rebuilt because its timeouts are fixed when it is created.
			resetRequestHandler();
		}
	}
	
	public void setRequestHandler(RequestHandler requestHandler) {
		mRequestHandler = requestHandler;
	}
	
	public void resetRequestHandler() {
		setRequestHandler(new HttpRequestHandler(mApplicationContext, this));
	}
	
	@Override
	public void removeStatusListener(NetworkStatusListener listener) {
		mStatusListeners.remove(listener);
	}
	
	private final class SynchronousRequest<T extends Response> implements Runnable {
		/**
		 * volatile so the polling thread sees the worker's write; response is written before done,
		 * so it is visible once done reads true.
		 */
		private volatile boolean done = false;
		private T response = null;
		private final Request<T> request;
		
		public SynchronousRequest(Request<T> request) {
			this.request = request;
		}
		
		@Override
		public void run() {
			try {
				response = execute(request, null);
			}
			finally {
				// Set in finally so the caller's wait ends even if execute throws.
				done = true;
			}
		}
	}
}
