package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Add a review.
 * 
 */
public class AddReviewRequest extends APIRequest<AddReviewResponse> {
    private static final long serialVersionUID = 7093669817731244426L;

    /**
     * Add a review
     * 
     * @param context
     * @param language
     *            Language
     * @param locationId
     *            Location id
     * @param reviewText
     *            Review text
     */
    public AddReviewRequest(Context context, Language language, int locationId, String reviewText) {
        // The location id becomes the object id, so the path ends in /{locationId}. The review
        // text is sent as a query parameter, not in a body.
        super(context, language, Integer.toString(locationId));
        addQueryParams("review", reviewText);
    }

    /* (non-Javadoc)
     * @see com.garsavex.network.Request#buildResponse(org.apache.http.HttpResponse, java.lang.Exception)
     */
    @Override
    public AddReviewResponse buildResponse(HttpResponse response, Exception exception) {
        return new AddReviewResponse(this, response, exception);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_add_review;
    }
}
