/*
 * Describes a tile fetch at host plus path with http as its override protocol, turning each reply
 * or exception into a TileResponse.
 */
package com.garsavex.network.map;

import com.garsavex.network.Request;

import java.net.MalformedURLException;

import org.apache.http.HttpResponse;

public class TileRequest extends Request<TileResponse>{
    private static final long serialVersionUID = 1084858891988072533L;

    public TileRequest(String host, String url) throws MalformedURLException {
        // No separator is added, so either host or url must supply the slash.
        super(host + url);
    }
    @Override
    public TileResponse buildResponse(HttpResponse httpResponse, Exception e) {
        return new TileResponse(this, httpResponse, e);
    }
    @Override
    protected String getOverrideProtocol() {
        return "http";
    }
}
