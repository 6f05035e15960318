/*
 * Reads the whole response body into one string when it is constructed, so parse has nothing left
 * to do and getHtml just returns that string.
 */
package com.garsavex.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;

public class HtmlResponse extends Response {
	private final String mHtml;
	
	<T extends Response> HtmlResponse(Request<T> request, HttpResponse httpResponse, Exception e) {
		super(request, httpResponse, e);
		// The reader is closed in the finally block even when reading fails partway.
		BufferedReader br = new BufferedReader(new InputStreamReader(getStream()));
		StringBuilder html = new StringBuilder();
		try {
			String line;
			int count = 0;
			try {
				while ((line = br.readLine()) != null) {
					// count only puts a newline between lines, so line endings become \n and the
					// text has no trailing newline; for example "a" and "b" give "a\nb".
					if (count++ > 0) {
						html.append("\n");
					}
					html.append(line);
				}
				
				mHtml = html.toString();
			}
			catch (IOException e2) {
				// A read failure leaves the constructor as a RuntimeException, so no HtmlResponse
				// is created.
				throw new RuntimeException(e2);
			}
		}
		finally {
			try {
				br.close();
			}
			catch (IOException e2) {
				e2.printStackTrace();
			}
		}
	}

	@Override
	public void parse() {
		// Nothing to do.
	}
	
	public String getHtml() {
		return mHtml;
	}
}
