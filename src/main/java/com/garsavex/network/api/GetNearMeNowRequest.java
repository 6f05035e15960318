/*
 * Builds the near-me-now request for one guide. The constructor adds the content-type query
 * parameter and, when the guide already has facilities, sends their last download time as
 * If-Modified-Since. buildResponse wraps the reply in a GetNearMeNowResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Language;

import java.util.Date;

import org.apache.http.HttpResponse;

/**
 * Requests the near-me-now facilities of a guide as an SQLite database.
 */
public class GetNearMeNowRequest extends APIRequest<GetNearMeNowResponse> {

    public GetNearMeNowRequest(Context context, Language language, int guideId) {
        // The guide id is passed to the base constructor as a string.
        super(context, language, String.valueOf(guideId));
        addQueryParams("content-type", "application/x-sqlite");

        GuideDataModel guide = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(guideId);
        // A guide that is missing from the current guide list, or that has no download date, gets
        // no header, so the request is sent without a condition.
        Date lastDownloadedNearMeNow = guide != null ? guide.getLastDownloadedFacilities() : null;
        if (lastDownloadedNearMeNow != null) {
            // Only download again if the facilities changed since the last download
            addIfModifiedSinceHeader(lastDownloadedNearMeNow);
        }
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_nearmenow;
    }

    @Override
    public GetNearMeNowResponse buildResponse(HttpResponse response, Exception requestError) {
        return new GetNearMeNowResponse(this, response, requestError);
    }

}
