/*
 * Sends HTTP requests on one shared Apache HttpClient and reports their progress to a
 * ConnectionListener. The constructor builds the client once, with a user agent made from the app
 * version, timeouts scaled by NetworkManager's divider, redirect limits and a pooled, thread-safe
 * connection manager. execute asks the Request to build its method, runs it with a shared context
 * that carries the cookie store, then asks the Request to build and parse its Response. Exceptions
 * are captured instead of thrown, and cancellation is checked both before and after sending.
 */
package com.garsavex.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.billing.BillingFactory;
import com.garsavex.helpers.TwLog;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpRequestHandler implements RequestHandler {
	
	/**
	 * Appended after the version strings, ahead of the resource extra.
	 */
	private static final String USER_AGENT_POSTFIX = " Android";
	
	private static final int SOCKET_BUFFER_SIZE = 8 * 1024; // 8K
    private static final int MAXIMUM_REDIRECTS = 15;

	/**
	 * volatile so pool threads calling execute see the client set in the constructor.
	 */
	private volatile HttpClient mHttpClient;

	/**
	 * Reached by every request through mHttpContext, so cookies set by one response are sent on
	 * later requests until clearSession empties it.
	 */
	private final CookieStore mCookieStore;

	private final HttpContext mHttpContext;

	public HttpRequestHandler(Context context, NetworkManager networkManager) {
		Context appContext = context.getApplicationContext();
		mCookieStore = new PersistentCookieStore(appContext);
		// One context is reused for every execution, which is what carries the cookie store from
		// one request to the next.
		mHttpContext = new BasicHttpContext();
		mHttpContext.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);
		setHttpClient(newHttpClient(networkManager, appContext));
	}
	
	private synchronized void setHttpClient(HttpClient httpClient) {
		mHttpClient = httpClient;
	}

	private HttpClient newHttpClient(NetworkManager networkManager, Context context) {
		HttpParams p = new BasicHttpParams();

		// Set version strings.
		String versionCode = "NA";
		// Both values stay "NA" if the package lookup fails, so a user agent is still built.
		String versionName = "NA";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = String.valueOf(info.versionCode);
			versionName = info.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			TwLog.e(getClass(), "could not determine app version", e);
		}
		// Example: versionCode 42 and versionName "1.2" give "42/1.2 Android", then the resource
		// extra, then "-devopts" when developer options are on.
		String userAgent = versionCode + '/' + versionName + USER_AGENT_POSTFIX + context.getString(R.string.user_agent_extra) + (DataController.getInstance().getUserSharedPreferences().areDeveloperOptionsEnabled() ? "-devopts" : "");
		// The billing method's text is added after a space only when there is one.
		if(BillingFactory.getBillingMethod(context) != null){
			userAgent += " " + BillingFactory.getBillingMethod(context).toString();
		}
		userAgent += " com.garsavex.miniapp_7035_free";
		HttpProtocolParams.setUserAgent(p, userAgent);

		// Default settings.
		HttpConnectionParams.setStaleCheckingEnabled(p, false);
		// The divider must be at least 1; NetworkManager.initialize sets it to 1 before creating
		// this handler, and setTimeoutDivider rejects lower values.
		int timeoutFactor = networkManager.getTimeoutDivider();
		// Resource values are seconds, divided by the divider and turned into ms; for example 30
		// with divider 2 gives 15000 ms, and integer division turns 5 with divider 2 into 2 s.
		int initialConnectionTimeOut = context.getResources().getInteger(R.integer.network_connection_timeout) / timeoutFactor;
		int initialSocketTimeOut = context.getResources().getInteger(R.integer.network_socket_timeout) / timeoutFactor;
		HttpConnectionParams.setConnectionTimeout(p, initialConnectionTimeOut * 1000);
		HttpConnectionParams.setSoTimeout(p, initialSocketTimeOut * 1000);
		HttpConnectionParams.setSocketBufferSize(p, SOCKET_BUFFER_SIZE);

		// Follow redirects, including circular ones.
		HttpClientParams.setRedirecting(p, true);
        // Up to 15 redirects are followed; allowing circular ones means a chain that revisits a
        // URL goes on until that limit instead of failing at once.
        p.setIntParameter(ClientPNames.MAX_REDIRECTS, MAXIMUM_REDIRECTS);
        p.setBooleanParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);

		// Timeout (ms) to retrieve a connection from the pool.
		ConnManagerParams.setTimeout(p, 3000);

		// Limit connections per route.
		ConnPerRoute maxConnPerRoute = new ConnPerRoute() {
			@Override
			public int getMaxForRoute(HttpRoute route) {
				// Every route may hold up to 50 pooled connections.
				return 50;
			}
		};
		ConnManagerParams.setMaxConnectionsPerRoute(p, maxConnPerRoute);

		// Create and initialize scheme registry for HTTP and HTTPS.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Default ports are 80 for http and 443 for https.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// Create an HTTP client with the above parameters.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(p, schemeRegistry);
		// The thread-safe connection manager lets the pool's worker threads share this single
		// client.
		return new DefaultHttpClient(cm, p);
	}

	@Override
	public <T extends Response, U extends Request<T>> T execute(U request, ConnectionListener<T> listener, int flags) {
		T response = null;
		Exception error = null;
		HttpResponse httpResponse = null;
		String url = null;
		// The retry count rises on every call, including calls that end up cancelled.
		request.setRetryCount(request.getRetryCount() + 1);
		if (listener != null) {
			listener.onStart(request);
		}
		// Cancellation is checked here and again after sending, since it can be set from another
		// thread while the call is running.
		if (request.isCancelled()) {
			if (listener != null) {
				listener.onCancel(request);
			}
		}
		else {
			HttpUriRequest method = null;
			try {
				method = request.buildMethod();
				url = method.getURI().toString();
				TwLog.d(getClass(), "Sending request to: " + url);
				// Any exception from building or sending is kept in error and passed to
				// buildResponse; url stays null in the log if buildMethod failed.
				httpResponse = mHttpClient.execute(method, mHttpContext);
			}
			catch (Exception e) {
				TwLog.e(getClass(), "Request failed: " + url, e);
				error = e;
			}
			if (request.isCancelled()) {
				// Aborting hands the leased connection back to the pool without reading the rest
				// of a possibly large body.
				if (httpResponse != null) {
					method.abort();
				}
				if (listener != null) {
					listener.onCancel(request);
				}
			}
			else {
				// httpResponse may be null here, with error holding the cause.
				response = request.buildResponse(httpResponse, error);
				// parse runs before the listener, so onError and onFinish see the parsed response,
				// and a failed request gets both calls.
				response.parse();
				if (listener != null) {
					if (response.getException() != null) {
						listener.onError(request, response.getException());
					}
					listener.onFinish(request, response);
				}
				TwLog.i(getClass(), "Received response from " + url + ":" + '\n' + response);
			}
		}
		// Null when the request was cancelled, otherwise the built response even if the request
		// failed.
		return response;
	}
	
	@Override
	public void clearSession() {
		// Later requests no longer send the cookies stored so far.
		mCookieStore.clear();
	}
}
