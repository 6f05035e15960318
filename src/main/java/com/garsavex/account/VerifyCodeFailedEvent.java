package com.garsavex.account;

/**
 * Event for a failed code verification, with the error message and code.
 */
public final class VerifyCodeFailedEvent {
    private final String mErrorMessage;
    private final int mErrorCode;

    /**
     * Both values are stored as given; nothing here checks the message for null or the code.
     */
    public VerifyCodeFailedEvent(String errorMessage, int errorCode) {
        mErrorMessage = errorMessage;
        mErrorCode = errorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
