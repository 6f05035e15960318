package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.BuildConfig;
import com.garsavex.Garsavex;
import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Class for handling upsell intent requests.
 */
public class SetUpsellIntentRequest extends AbstractDeviceInfoRequest<SetUpsellIntentResponse> {

    private static final long serialVersionUID = 2015442189180514164L;

    /**
     * The supported types of upsell intents.
     */
    public enum UpsellIntentType {
        /**
         * These ids go over the wire in both directions, so changing a number breaks agreement
         * with the server.
         */
        NONE(0),
        GUIDE_UPSELL(1),
        SIGN_IN(2),
        UNLIMITED_UPSELL(3),
        DECOY_PACKAGE_UPSELL(4);

        private final int mTypeId;

        private UpsellIntentType(int typeId) {
            mTypeId = typeId;
        }

        /** @return The type ID sent to the server */
        public int getTypeId() {
            return mTypeId;
        }

        /** @return Type for the given type ID, or <code>NONE</code> if not found */
        public static UpsellIntentType valueOf(int typeId) {
            for (UpsellIntentType type : values()) {
                if (type.mTypeId == typeId) {
                    return type;
                }
            }

            return NONE;
        }
    }

    /**
     * Base constructor.
     *
     * @param context         <strong>required</strong> for accessing resources.
     * @param deviceLanguage  <strong>required</strong> the device language sent to the back end.
     * @param upsellGuideId   is the guide id for the upsell intent
     * @param provider        the identity provider used to login on the device
     *                        (<tt>null</tt> if there is no provider used).
     * @param upsellIntentType is the type of the upsell intent.
     * @see com.garsavex.account.IdentityProvider
     */
    public SetUpsellIntentRequest(Context context, Language deviceLanguage, int upsellGuideId,
                                  IdentityProvider provider, UpsellIntentType upsellIntentType) {
        super(context, deviceLanguage, null);
        // The query parameter keys must match the names the server expects for this call.
        addQueryParams("mobile_notification_platform_id", Garsavex.MOBILE_NOTIFICATION_PLATFORM_ID);
        addQueryParams("market_id", context.getResources().getInteger(R.integer.market_id));
        addQueryParams("app_identifier", BuildConfig.APPLICATION_ID);
        addQueryParams("upsell_intent_location_id", upsellGuideId);
        addQueryParams("upsell_intent_type", upsellIntentType.getTypeId());
        // The provider parameter is left out entirely when no identity provider was used.
        if (provider != null) {
            addQueryParams("upsell_intent_provider", provider.getUniqueProviderName());
        }
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_set_upsell_intent;
    }

    @Override
    public SetUpsellIntentResponse buildResponse(HttpResponse response, Exception exception) {
        return new SetUpsellIntentResponse(this, response, exception);
    }
}
