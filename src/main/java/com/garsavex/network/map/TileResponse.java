/*
 * Holds the request, HTTP response and any exception for a tile fetch; parse is left empty, so no
 * body fields are extracted here.
 */
package com.garsavex.network.map;

import com.garsavex.network.Request;
import com.garsavex.network.Response;

import org.apache.http.HttpResponse;

public class TileResponse extends Response {
    public <T extends Response> TileResponse(Request<T> request, HttpResponse response, Exception exception) {
        super(request, response, exception);
    }

    @Override
    public void parse() {
        // Tile map responses need no parsing
    }

}
