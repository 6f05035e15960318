/*
 * Base for the typed results of a Request: it keeps the raw HttpResponse, any exception raised
 * while executing, and the request it answers, and subclasses read the body in parse(). The status
 * helpers return 0 or false when there is no response or no status line. requestFailed() treats a
 * missing response the same as an exception. getStream() opens the entity body, unwrapping gzip
 * when the entity declares it, and records any failure as this response's exception.
 */
package com.garsavex.network;

import com.garsavex.helpers.TwLog;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public abstract class Response {

	private Exception mException = null;

	private HttpResponse mHttpResponse = null;

	private Request<Response> mRequest = null;

	protected <T extends Response> Response(Request<T> request, HttpResponse response, Exception exception) {
		this.mHttpResponse = response;
		this.mException = exception;
		// The double cast through Object drops the type argument, so a request of any response
		// type can be kept in this one field.
		this.mRequest = (Request<Response>) (Object) request;
	}

	@SuppressWarnings("deprecation")
	public long getContentLength() {
		return mHttpResponse == null ? 0 : mHttpResponse.getEntity().getContentLength();
	}

	public abstract void parse();

	public boolean requestFailed() {
		return mException != null || mHttpResponse == null;
	}

	public boolean wasCancelled() {
		return mRequest.isCancelled();
	}

	public Exception getException() {
		return mException;
	}

	public void setException(Exception exception) {
		this.mException = exception;
	}

	public HttpResponse getHttpResponse() {
		return mHttpResponse;
	}

	public int getHttpStatusCode() {
		return mHttpResponse != null && mHttpResponse.getStatusLine() != null ? mHttpResponse.getStatusLine().getStatusCode() : 0;
	}

	public boolean isHttpStatusOk() {
		return mHttpResponse != null && mHttpResponse.getStatusLine() != null && mHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
	}

	public void setHttpResponse(HttpResponse httpResponse) {
		this.mHttpResponse = httpResponse;
	}

	protected int getConnectionId() {
		return mRequest.getConnectionId();
	}

	protected Request getRequest() {
		return mRequest;
	}

	protected void setRequest(Request<Response> mRequest) {
		this.mRequest = mRequest;
	}

	@Override
	public String toString() {
		return "Response{" +
				"httpStatusCode=" + (mHttpResponse != null && mHttpResponse.getStatusLine() != null ? mHttpResponse.getStatusLine().getStatusCode() : null) +
				", mException=" + mException +
				'}';
	}

	public InputStream getStream() {
		final HttpResponse response = getHttpResponse();
		InputStream in = null;

		if (response != null) {
			try {
				HttpEntity resultEntity = response.getEntity();
				Header contentEncoding = resultEntity.getContentEncoding();
				in = resultEntity.getContent();
				// Only an exact, case-sensitive "gzip" encoding value is unwrapped; a body with
				// any other encoding is returned as read.
				if (contentEncoding != null && "gzip".equals(contentEncoding.getValue())) {
					in = new GZIPInputStream(in);
				}
			} catch (Exception e) {
				TwLog.e(getClass(), "", e);
				// Storing the exception makes requestFailed() return true from now on for this
				// response.
				setException(e);
				in = null;
			}
		}

		return in;
	}
	
}
