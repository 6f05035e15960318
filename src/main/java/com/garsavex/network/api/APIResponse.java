package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.models.Language;
import com.garsavex.network.Response;

import org.apache.http.HttpResponse;

/**
 * This is the base class for API responses. It holds the status fields parsed by subclasses
 * together with the request's context and language.
 */
public abstract class APIResponse extends Response {
    /**
     * Status element value when everything was okay.
     */
    protected static final String STATUS_OK = "OK";
    /**
     * Response element name.
     */
    protected static final String ELEMENT_RESPONSE = "response";
    /**
     * Response field 'status'.
     */
    protected static final String FIELD_STATUS = "status";
    /**
     * Response field 'message'.
     */
    protected static final String FIELD_MESSAGE = "message";
    /**
     * Response field 'user_message'.
     */
    protected static final String FIELD_USER_MESSAGE = "user_message";
    /**
     * Response field 'expired'.
     */
    protected static final String FIELD_EXPIRED = "expired";
    /**
     * Response field 'err_code'.
     */
    protected static final String FIELD_RESPONSE_CODE = "err_code";
    /**
     * Response field 'err_string'.
     */
    protected static final String FIELD_ERROR_STRING = "err_string";

    protected static final int RESPONSE_CODE_OK = 0;

    private transient Context mContext;
    private Language mLanguage;
    private String mStatus;
    private int mResponseCode = RESPONSE_CODE_OK;
    private String mMessage;
    private boolean mExpired;
    private String mUserMessage;
    private String mErrorString;

    protected APIResponse(APIRequest<? extends APIResponse> request, HttpResponse httpResponse, Exception exception) {
        super(request, httpResponse, exception);
        // The request's context must be set here, otherwise this throws NullPointerException. That
        // matters for a deserialized request whose transient context was never restored.
        this.mContext = request.getContext().getApplicationContext();
        this.mLanguage = request.getLanguage();
        // The code starts at -1 and not at RESPONSE_CODE_OK, so a response that never sets a code
        // or status is not treated as OK by accident.
        this.mResponseCode = -1;
    }

    /**
     * Check if the API status is ok. Status is okay if either {@link #getStatus()} or {@link #getApiResponseCode()} are okay (status = "OK" or response
     * code = 0). An exception is triggered if an error happened during processing the request.
     *
     * @return True if the api call was okay and no exception happened during processing.
     */
    public boolean isApiStatusOK() {
        // The response counts as OK if there was no exception and either status equals "OK" or the
        // code equals 0. Either one is enough. For example, status "ERROR" with code 0 still
        // passes.
        return getException() == null && (STATUS_OK.equals(mStatus) || mResponseCode == RESPONSE_CODE_OK);
    }

    /**
     * Set the API status for this response.
     *
     * @param status Status
     */
    protected void setStatus(String status) {
        mStatus = status;
    }

    /**
     * Set the message.
     *
     * @param message The message
     */
    protected void setMessage(String message) {
        mMessage = message;
    }

    /**
     * Set the user message.
     *
     * @param userMessage The user message
     */
    protected void setUserMessage(String userMessage) {
        mUserMessage = userMessage;
    }

    /**
     * Get the user message.
     *
     * @return User message
     */
    public String getUserMessage() {
        return mUserMessage;
    }

    /**
     * Set the error string
     *
     * @param errorString
     */
    public void setErrorString(String errorString) {
        this.mErrorString = errorString;
    }

    /**
     * Get the error string
     *
     * @return Error string
     */
    public String getErrorString() {
        return this.mErrorString;
    }

    protected void setResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }


    /**
     * @return Returns the api status of the response
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @return Returns the api status message of the error.
     */
    public String getMessage() {
        return mMessage;
    }

    public int getApiResponseCode() {
        return mResponseCode;
    }
    /**
     * Get the expired attribute.
     *
     * @return {@code True} if the user session is expired, {@code false} if not.
     */
    public boolean isExpired() {
        return mExpired;
    }

    /**
     * Set the expired attribute.
     *
     * @param expired Expired attribute
     */
    public void setExpired(boolean expired) {
        mExpired = expired;
    }

    @Override
    public String toString() {
        return "APIResponse{" +
                "mStatus='" + mStatus + '\'' +
                ", mResponseCode=" + mResponseCode +
                ", mMessage='" + mMessage + '\'' +
                ", mExpired=" + mExpired +
                ", mUserMessage='" + mUserMessage + '\'' +
                ", mErrorString='" + mErrorString + '\'' +
                "} " + super.toString();
    }

    /**
     * Get the user message for a given response. This method can deal with {@code null} results.
     *
     * @param response The response for which the message should be returned.
     * @return User message or {@code null} if {@code response} is {@code null}.
     */
    public static String getUserMessage(APIResponse response) {
        return response != null ? response.getUserMessage() : null;
    }

    /**
     * A null response returns RESPONSE_CODE_OK (0), so callers that check only the code treat a
     * missing response as success.
     */
    public static int getResponseCode(APIResponse response) {
        return response != null ? response.getApiResponseCode() : RESPONSE_CODE_OK;
    }

    public APIRequest getApiRequest() {
        // This is an unchecked cast. It is valid because the constructor accepts only APIRequest
        // instances.
        return (APIRequest) getRequest();
    }

    public Context getContext() {
        return mContext;
    }

    public Language getLanguage() {
        return this.mLanguage;
    }
}
