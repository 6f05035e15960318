/*
 * Registers a mobile purchase as a form POST. The fields are filled either by chained setters or
 * by copying a PendingMobileSale. buildMethod turns them into form parameters and leaves out each
 * one still at its unset value. It also signs a fixed subset of the values with a hash that is
 * sent as "hmac".
 */
package com.garsavex.network.api;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.garsavex.R;
import com.garsavex.api.ApiManager;
import com.garsavex.guide.PendingMobileSale;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.models.MobilePurchaseType;
import com.garsavex.network.HttpPostFormRequestBuilder;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Register a mobile purchased guide.
 */
public class AddMobileSaleRequest extends APIRequest<AddMobileSaleResponse> implements Serializable {
    private static final long serialVersionUID = 2015442189180514164L;

    /**
     * Reusing the id from a pending sale means that sending that sale again carries the same
     * request_id.
     */
    private final UUID mRequestId; // Set when the request is created or taken over from a pending sale.

    /**
     * The int and long ids treat 0 as unset, and the objects and Booleans treat null as unset.
     * Unset values are not sent, so an id of 0 can never be sent.
     */
    private int mLocationId;
    private int mCouponId;
    private String mIsoCurrency;
    private float mPricePoint;

    /**
     * Boxed so that null can mean "not specified". Once a setter is called the value stays true or
     * false, because the setters take a primitive.
     */
    private Boolean mIsBillable;
    private Boolean mIsUpgrade;
    private int mDiscountCouponId;
    private String mOrderId;
    private String mPurchaseToken;
    private String mInAppPurchaseId;
    private int mContentPartnerProductId;
    private MobilePurchaseType mMobilePurchaseType;
    private Location mLocation;
    private long mUserId;
    private long mVoucherId;

    /**
     * Constructor for an empty purchase request.
     *
     * @param context
     * @param language
     */
    public AddMobileSaleRequest(Context context, Language language) {
        // A fresh random UUID is made for every new sale.
        super(context, language);
        mRequestId = UUID.randomUUID();
    }

    /**
     * pendingMobileSale must not be null. Every field, including the request id, is copied from
     * it.
     */
    public AddMobileSaleRequest(Context context, Language language, PendingMobileSale pendingMobileSale) {
        super(context, language);
        mRequestId = pendingMobileSale.getRequestId();
        mPricePoint = pendingMobileSale.getPricePoint();
        mIsBillable = pendingMobileSale.getIsBillable();
        mIsUpgrade = pendingMobileSale.getIsUpgrade();
        mDiscountCouponId = pendingMobileSale.getDiscountCouponId();
        mOrderId = pendingMobileSale.getOrderId();
        mPurchaseToken = pendingMobileSale.getPurchaseToken();
        mInAppPurchaseId = pendingMobileSale.getInAppPurchaseId();
        mContentPartnerProductId = pendingMobileSale.getContentPartnerProductId();
        mIsoCurrency = pendingMobileSale.getIsoCurrency();
        mCouponId = pendingMobileSale.getCouponId();
        mLocationId = pendingMobileSale.getLocationId();
        mMobilePurchaseType = pendingMobileSale.getMobilePurchaseType();
        mLocation = pendingMobileSale.getLocation();
        mUserId = pendingMobileSale.getUserId();
        mVoucherId = pendingMobileSale.getVoucherId();
    }

    /**
     * build() supplies the URL with the base query parameters. The fields below go into the POST
     * body.
     */
    @Override
    protected HttpUriRequest buildMethod() throws MalformedURLException {
        HttpPostFormRequestBuilder builder = new HttpPostFormRequestBuilder(build());

        String uaHash = DeviceInfo.getInstance().getUaHash();

        builder.addParameter("device_model", Build.MODEL);

        /*
         * Collect the hmac source
         */
        final StringBuilder hmac_source = new StringBuilder(ApiManager.getInstance().getAss());

        if (mLocationId != 0) {
            builder.addParameter("location_id", mLocationId);
            hmac_source.append(mLocationId);
        }

        // The user id goes into the hash only; it is not added as a form parameter.
        if (mUserId != 0) {
            hmac_source.append(mUserId);
        }

        if (mMobilePurchaseType != null) {
            builder.addParameter("mobile_purchase_type_id", mMobilePurchaseType.getId());
            hmac_source.append(mMobilePurchaseType.getId());
        }

        if (mCouponId != 0) {
            builder.addParameter("coupon_id", mCouponId);
            hmac_source.append(mCouponId);
        }

        // The UA hash is added whether or not the other fields are set. Everything after this
        // point is sent but not hashed.
        hmac_source.append(uaHash);

        if (mLocation != null) {
            builder.addParameter("latitude", mLocation.getLatitude());
            builder.addParameter("longitude", mLocation.getLongitude());
        }

        if (mDiscountCouponId != 0) {
            builder.addParameter("discount_coupon_id", mDiscountCouponId);
        }

        if (mIsoCurrency != null) {
            builder.addParameter("currency_id", mIsoCurrency);
        }

        // A price of 0.0 is treated as unset and is left out.
        if (mPricePoint != 0) {
            builder.addParameter("price_point", mPricePoint);
        }

        // Booleans are sent as 1 or 0, and are sent only when they were set.
        if (mIsBillable != null) {
            builder.addParameter("is_billable", mIsBillable ? 1 : 0);
        }

        if (mIsUpgrade != null) {
            builder.addParameter("is_upgrade", mIsUpgrade ? 1 : 0);
        }

        // Strings are sent only when they are non-null and non-empty.
        if (mOrderId != null && !mOrderId.isEmpty()) {
            builder.addParameter("transaction_id", mOrderId);
        }

        if (mPurchaseToken != null && !mPurchaseToken.isEmpty()) {
            builder.addParameter("purchase_token", mPurchaseToken);
        }

        if (mInAppPurchaseId != null && !mInAppPurchaseId.isEmpty()) {
            builder.addParameter("product_id", mInAppPurchaseId);
        }

        if (mContentPartnerProductId != 0) {
            builder.addParameter("content_partner_product_id", mContentPartnerProductId);
        }

        if (mVoucherId != 0) {
            builder.addParameter("voucher_id", mVoucherId);
        }

        builder.addParameter("request_id", mRequestId);

        // The hash is built from the string assembled above. Changing the order or the set of
        // appended values changes the hmac for the same sale.
        try {
            String hmac = StringUtils.sha256_base64(hmac_source.toString());
            builder.addParameter("hmac", hmac);
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is turned into an unchecked one, so the caller of buildMethod
            // gets an IllegalStateException instead of a MalformedURLException.
            throw new IllegalStateException("Could not generate hmac!", e);
        }

        return builder.build();
    }

    /**
     * Every setter returns this, so calls can be chained.
     */
    public AddMobileSaleRequest setMobilePurchaseType(MobilePurchaseType mobilePurchaseType) {
        mMobilePurchaseType = mobilePurchaseType;
        return this;
    }

    public AddMobileSaleRequest setLocationId(int locationId) {
        mLocationId = locationId;
        return this;
    }

    public AddMobileSaleRequest setCouponId(int couponId) {
        mCouponId = couponId;
        return this;
    }

    public AddMobileSaleRequest setCurrency(String isoCurrency) {
        mIsoCurrency = isoCurrency;
        return this;
    }

    public AddMobileSaleRequest setPricePoint(float pricePoint) {
        mPricePoint = pricePoint;
        return this;
    }

    public AddMobileSaleRequest setIsBillable(boolean isBillable) {
        mIsBillable = isBillable;
        return this;
    }

    public AddMobileSaleRequest setIsUpgrade(boolean isUpgrade) {
        mIsUpgrade = isUpgrade;
        return this;
    }

    public AddMobileSaleRequest setDiscountCouponId(int discountCouponId) {
        mDiscountCouponId = discountCouponId;
        return this;
    }

    public AddMobileSaleRequest setOrderId(String orderId) {
        mOrderId = orderId;
        return this;
    }

    public AddMobileSaleRequest setPurchaseToken(String purchaseToken) {
        mPurchaseToken = purchaseToken;
        return this;
    }

    public AddMobileSaleRequest setInAppPurchaseId(String inAppPurchaseId) {
        mInAppPurchaseId = inAppPurchaseId;
        return this;
    }

    public AddMobileSaleRequest setContentPartnerProductId(int contentPartnerProductId) {
        mContentPartnerProductId = contentPartnerProductId;
        return this;
    }

    public AddMobileSaleRequest setLocation(Location location) {
        mLocation = location;
        return this;
    }

    public AddMobileSaleRequest setUserId(long userId) {
        mUserId = userId;
        return this;
    }

    public AddMobileSaleRequest setVoucherId(long voucherId) {
        mVoucherId = voucherId;
        return this;
    }

    /**
     * The getters return the stored values as they are. The unset markers (0, null) are not
     * translated.
     */
    public float getPricePoint() {
        return mPricePoint;
    }

    public Boolean getIsBillable() {
        return mIsBillable;
    }

    public Boolean getIsUpgrade() {
        return mIsUpgrade;
    }

    public int getDiscountCouponId() {
        return mDiscountCouponId;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public String getInAppPurchaseId() {
        return mInAppPurchaseId;
    }

    public int getContentPartnerProductId() {
        return mContentPartnerProductId;
    }

    public String getIsoCurrency() {
        return mIsoCurrency;
    }

    public int getCouponId() {
        return mCouponId;
    }

    public int getLocationId() {
        return mLocationId;
    }

    public MobilePurchaseType getMobilePurchaseType() {
        return mMobilePurchaseType;
    }

    public Location getLocation() {
        return mLocation;
    }

    public long getUserId() {
        return mUserId;
    }

    public long getVoucherId() {
        return mVoucherId;
    }

    @Override
    public AddMobileSaleResponse buildResponse(HttpResponse response, Exception exception) {
        return new AddMobileSaleResponse(this, response, exception);
    }

    /**
     * Resolved once, during the base constructor, into the method-name path segment.
     */
    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_tripcloud_add_mobile_sale;
    }

    public UUID getRequestId() {
        return mRequestId;
    }
}
