/*
 * Builds the package listing API call. The constructor adds the market id, the device ua_hash, the
 * user's preferred currency when one is set, and the supported package type ids. buildResponse
 * passes the HTTP result to GetListedPackagesResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class GetListedPackagesRequest extends APIRequest<GetListedPackagesResponse> {

    public GetListedPackagesRequest(Context context, Language language) {
        super(context, language);
        addQueryParams("market_id", context.getResources().getInteger(R.integer.market_id));
        addQueryParams("ua_hash", DeviceInfo.getInstance().getUaHash());

        // The currency parameter is left out when the preferences hold no preferred currency code.
        String currency = DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();
        if (currency != null) {
            addQueryParams("currency", currency);
        }

        // The type ids come from the same resource array the response uses to filter deals. They
        // are joined with commas, so {1, 4} is sent as "1,4", and an empty array sends no
        // type_ids.
        int[] packageTypeIds = context.getResources().getIntArray(R.array.supported_package_type_ids);
        if (packageTypeIds.length != 0) {
            addQueryParams("type_ids", StringUtils.join(packageTypeIds, ','));
        }
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_packages;
    }

    @Override
    public GetListedPackagesResponse buildResponse(HttpResponse response, Exception requestError) {
        return new GetListedPackagesResponse(this, response, requestError);
    }

}
