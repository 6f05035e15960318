package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the tile server URL from the "url" attribute of a "tile_server" element.
 */
public class MapTileServerResponse extends XMLResponse {

	private String mTileServer;

	protected MapTileServerResponse(MapTileServerRequest request, HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
			@Override
			protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
				// The last tile_server element wins. One without a url sets the value back to
				// null.
				if ("tile_server".equals(localName)) {
					mTileServer = atts.getValue("url");
				}
			}
		};
	}

	/**
	 * Null when no tile server was sent.
	 */
	public String getTileServer() {
		return mTileServer;
	}
}
