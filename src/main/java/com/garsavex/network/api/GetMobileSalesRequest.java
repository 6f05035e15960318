/*
 * Sends a form POST asking the server for mobile sales, optionally limited to given sale ids and
 * to changes after a point in time, and wraps the result in a GetMobileSalesResponse. Its
 * parameters are added in buildMethod as form fields on the address from build(), not as query
 * parameters in the constructor.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.Language;
import com.garsavex.network.HttpPostFormRequestBuilder;

import java.net.MalformedURLException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class GetMobileSalesRequest extends APIRequest<GetMobileSalesResponse> {

    private final List<Long> mMobileSaleIds;
    private final long mModifiedSince;

    public GetMobileSalesRequest(List<Long> mobileSaleIds, long modifiedSince, Context context, Language language) {
        super(context, language);
        mMobileSaleIds = mobileSaleIds;
        mModifiedSince = modifiedSince;
    }

    @Override
    protected HttpUriRequest buildMethod() throws MalformedURLException {
        HttpPostFormRequestBuilder request = new HttpPostFormRequestBuilder(build());

        // A null or empty id list sends no mobile_sale_ids field; otherwise the ids are joined
        // with semicolons, so [3, 8] becomes "3;8".
        if (mMobileSaleIds != null && !mMobileSaleIds.isEmpty()) {
            request.addParameter("mobile_sale_ids", StringUtils.join(mMobileSaleIds, ';'));
        }

        // A value of zero or below leaves modified_since out of the form.
        if (mModifiedSince > 0) {
            request.addParameter("modified_since", mModifiedSince);
        }

        return request.build();
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_tripcloud_get_mobile_sales;
    }

    @Override
    public GetMobileSalesResponse buildResponse(HttpResponse response, Exception requestError) {
        return new GetMobileSalesResponse(this, response, requestError);
    }

}
