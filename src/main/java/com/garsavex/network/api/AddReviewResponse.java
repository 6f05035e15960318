package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Add a review response.
 * 
 */
public class AddReviewResponse extends XMLResponse {

    /**
     * REVIEW_ID names the attribute on a comment element that holds the new review's id.
     */
    public static final String ELEMENT_COMMENT = "comment";
    public static final String REVIEW_ID = "id";

    private int mReviewId = 0;

    /**
     * @param request
     * @param response
     * @param exception
     */
    protected AddReviewResponse(APIRequest request, HttpResponse response, Exception exception) {
        super(request, response, exception);
    }

    /* (non-Javadoc)
     * @see com.garsavex.network.api.XMLResponse#newContentHandler()
     */
    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {

            /* (non-Javadoc)
             * @see com.garsavex.network.api.XMLResponse.SAXContentHandler#doStartElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
             */
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                // If several comment elements appear, the id comes from the last one. A missing or
                // non-numeric id gives 0.
                if (ELEMENT_COMMENT.equals(localName)) {
                    mReviewId = parseInt(atts.getValue(REVIEW_ID), 0);
                }
            }
        };
    }

    /**
     * Get the review identifier. 
     * 
     * @return Review id or <code>0</code> if not found
     */
    public int getReviewId() {
        // 0 means no comment element carried a usable id. It also means the request failed or the
        // id could not be parsed.
        return mReviewId;
    }
}
