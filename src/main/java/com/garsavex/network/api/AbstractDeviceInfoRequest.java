/*
 * Builds on the API request setup by adding a timestamp, the carrier fields and device identifiers
 * to the query parameters. Subclasses use it through the language-and-object constructor, so their
 * URL is host/{lang}/{methodName}/{objectId}.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.helpers.Pair;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

public abstract class AbstractDeviceInfoRequest<T extends APIResponse> extends APIRequest<T> {

    private static final long serialVersionUID = 9131808797655168539L;

    /**
     * Runs after the base constructor, so the parameters added here come after the ones the base
     * init adds.
     */
    public AbstractDeviceInfoRequest(Context context, Language language, String objectId) {
        super(context, language, objectId);

        // The timestamp
        addQueryParams("timestamp", Long.toString(System.currentTimeMillis()));

        DeviceInfo info = DeviceInfo.getInstance();
        Pair<String, String> operatorIdAndNamePair = info.newMostCompleteOperatorIdAndNamePair();
        // Each half of the pair is sent only when it is non-null, so either carrier parameter may
        // be missing.
        if (operatorIdAndNamePair.getFirst() != null) {
            // Unique carrier identification
            addQueryParams("carrier_id", operatorIdAndNamePair.getFirst());
        }
        if (operatorIdAndNamePair.getSecond() != null) {
            // Carrier name
            addQueryParams("carrier_name", operatorIdAndNamePair.getSecond());
        }
        addQueryParams("ua_hash", info.getUaHash());
        addQueryParams("idfa", info.getUaHash());
    }


}
