package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.BuildConfig;
import com.garsavex.R;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.Platform;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.network.Request;
import com.garsavex.network.Response;

import java.net.MalformedURLException;

/**
 * Base Request for all TW API requests.
 * 
 * @param <T>
 *            Type of the response for this request
 */
public abstract class APIRequest<T extends Response> extends Request<T> {

    private static final long serialVersionUID = 7161104806084833011L;

    /**
     * Context
     */
    private transient Context mContext;

    private Language mLanguage;

    private String mObjectId;

    /**
     * Method name
     */
    private String mMethodName;

    /**
     * Create a request for a language and an object.<br/>
     * URL will be something like <code>host/{lang}/{methodName}/{objectId}</code><br/>
     * 
     * @param context
     * @param language
     * @param objectId
     */
    public APIRequest(Context context, Language language, String objectId) {
        // Every constructor starts from the server URL that ApiManager holds when the request is
        // built, so a later change to that URL does not affect requests that already exist.
        super(ApiManager.getInstance().getApiRequestServerUrl());
        init(context);
        mLanguage = language;
        mObjectId = objectId;
    }

    /**
     * Create a request for an object.<br/>
     * URL will be something like <code>host/{methodName}/{objectId}</code><br/>
     * 
     * @param context
     * @param objectId
     */
    public APIRequest(Context context, String objectId) {
        super(ApiManager.getInstance().getApiRequestServerUrl());
        init(context);
        mLanguage = null;
        mObjectId = objectId;
    }

    /**
     * Create a request for a language and a method.<br/>
     * URL will be something like <code>host/{lang}/{methodName}</code><br/>
     * 
     * @param context
     * @param language
     */
    public APIRequest(Context context, Language language) {
        super(ApiManager.getInstance().getApiRequestServerUrl());
        init(context);
        this.mLanguage = language;
        this.mObjectId = null;
    }

    /**
     * Create a request for given the method
     * URL will be something like <code>host/{methodName}</code><br/>
     * 
     * @param context
     */
    public APIRequest(Context context) {
        super(ApiManager.getInstance().getApiRequestServerUrl());

        init(context);
        this.mLanguage = null;
        this.mObjectId = null;
    }

    /**
     * This runs during construction, before subclass fields are set. Overrides of
     * supportCompression, shouldAddPartnerId, getMethodNameResourceId and doInit must not depend
     * on subclass state.
     */
    private void init(Context context) {
        // Only the application context is kept, so a request never holds an Activity. The field is
        // transient, so after deserialization setContext must be called again.
        mContext = context.getApplicationContext();

        if (supportCompression()) {
            addHeader("Accept-Encoding", "gzip");
        }

        if (ApiManager.getInstance().isApiNetworkDebuggingEnabled()) {
            // add debug param
            addQueryParams("debug", 1);
        }

        // Add partner id
        if (shouldAddPartnerId()) {
            addQueryParams("partner_id", ApiManager.getInstance().getApiPartnerId());
        }

        // Add device info
        DeviceInfo info = DeviceInfo.getInstance();
        addQueryParams("app_identifier", BuildConfig.APPLICATION_ID);
        addQueryParams("market_id", context.getResources().getInteger(R.integer.market_id));
        addQueryParams("ua_hash", info.getUaHash());
        addQueryParams("install_id", info.getInstallId().toString());
        addQueryParams("platform_id", Platform.ANDROID.getId());

        // Init method name
        mMethodName = context.getString(getMethodNameResourceId());

        // Call internal init
        doInit();
    }

    /**
     * Whether the request accepts gzip compressed responses. Called at initialization of the object.
     */
    public boolean supportCompression() {
        return true;
    }

    /**
     * This method is called by the Constructor at initialization of the object
     */
    protected void doInit() {
        // Do nothing here!
    }

    /**
     * Check if we should add the PartnerId to the request. By default, it is added.
     */
    protected boolean shouldAddPartnerId() {
        return true;
    }

    @Override
    public String build() throws MalformedURLException {
        // The path is assembled as [/{lang}]{methodName}[/{objectId}]. For example, "en", "guide"
        // and "42" give "/en" + "guide" + "/42", which is "/enguide/42". No slash is added between
        // the language and the method name, so the method name resource must supply its own
        // leading slash.
        StringBuilder path = new StringBuilder(mMethodName);

        if (mLanguage != null) {
            path.insert(0, "/" + mLanguage.toString());
        }

        if (mObjectId != null) {
            // An object id that already starts with "/" is appended as it is, which avoids a
            // double slash.
            if (!mObjectId.startsWith("/")) {
                path.append('/');
            }
            path.append(mObjectId);
        }

        return super.build(path.toString());
    }

    /**
     * Get the object identifier for this query.<br>
     * It might return null if the there isn't any object for this method.
     * 
     * @return Object identifier or null if there is none.
     */
    public String getObjectId() {
        return mObjectId;
    }

    /**
     * Change the object id. You shouldn't change this too often since it will change the URL of the request.
     * 
     * @param objectId
     *            The new object id.
     */
    public void setObjectId(String objectId) {
        mObjectId = objectId;
    }

    public Language getLanguage() {
        return this.mLanguage;
    }

    protected void setLanguage(Language language) {
        this.mLanguage = language;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * A null context throws NullPointerException here.
     */
    public void setContext(Context context) {
        this.mContext = context.getApplicationContext();
    }

    /**
     * Method name of the request
     * 
     * @return Resource id of the method name for this request
     */
    protected abstract int getMethodNameResourceId();
}
