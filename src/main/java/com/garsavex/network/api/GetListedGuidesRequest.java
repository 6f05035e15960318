/*
 * Builds the query for the guide search API call and turns its reply into a
 * GetListedGuidesResponse. The constructor adds the market id from resources, optional partner and
 * carrier parameters, and the device ua_hash. buildResponse passes the request's language and the
 * raw HTTP result to the response parser.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.text.TextUtils;

import com.garsavex.R;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.Pair;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class GetListedGuidesRequest extends APIRequest<GetListedGuidesResponse> {

    private static final long serialVersionUID = -244355018420353943L;

    public GetListedGuidesRequest(Context context, Language language) {
        super(context, language);

        addQueryParams("market_id", context.getResources().getInteger(R.integer.market_id));

        // The upsell partner parameter is sent only when the id from ApiManager is non-empty, so a
        // null or blank id leaves it out of the query.
        String ucPartnerId = ApiManager.getInstance().getApiUpSellPartnerId();
        if (!TextUtils.isEmpty(ucPartnerId)) {
            addQueryParams("upsell_partner_id", ucPartnerId);
        }

        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        // Carrier id and name are checked separately, so either one can be sent without the other
        // when one half of the pair is null.
        Pair<String, String> carrierPair = deviceInfo.newMostCompleteOperatorIdAndNamePair();
        if (carrierPair.getFirst() != null) {
            addQueryParams("carrier_id", carrierPair.getFirst());
        }

        if (carrierPair.getSecond() != null) {
            addQueryParams("carrier_name", carrierPair.getSecond());
        }

        addQueryParams("ua_hash", deviceInfo.getUaHash());
    }

    @Override
    public GetListedGuidesResponse buildResponse(HttpResponse response, Exception requestError) {
        return new GetListedGuidesResponse(getLanguage(), this, response, requestError);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_search_guides;
    }

}
