/*
 * Requests an external image through the API, passing the image URL as a query parameter and the
 * optional format as the object id, and returns the result as an ImageResponse. It logs each built
 * URL, turns compression off and forces the http protocol.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;

import java.net.MalformedURLException;
import java.util.Date;

import org.apache.http.HttpResponse;

public class ExtImageRequest extends APIRequest<ImageResponse> {
    private static final long serialVersionUID = 1010053601641012956L;

    public ExtImageRequest(final Context context, final String url, final ImageFormat format) {
        super(context);
        // With a null format the object id is an empty string.
        final StringBuilder objectId = new StringBuilder();
        if (format != null) {
            objectId.append(format.getUrlPart());
        }
        addQueryParams("url", url);
        setObjectId(objectId.toString());
    }

    /**
     * Adds an If-Modified-Since header built from lastModified, read as milliseconds since the
     * epoch, as Date expects.
     */
    public ExtImageRequest(final Context context, final String url, final ImageFormat format, final long lastModified) {
        this(context, url, format);
        addIfModifiedSinceHeader(new Date(lastModified));
    }

    @Override
    public String build() throws MalformedURLException {
        // The complete URL is logged on every call to build.
        final String request = super.build();
        TwLog.i(getClass(), "Preparing image request: " + request);
        return request;
    }

    @Override
    public ImageResponse buildResponse(final HttpResponse httpResponse, final Exception exception) {
        return new ImageResponse(this, httpResponse, exception);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_ext_img;
    }

    @Override
    public boolean supportCompression() {
        return false;
    }

    @Override
    public String getOverrideProtocol() {
        return "http";
    }
}
