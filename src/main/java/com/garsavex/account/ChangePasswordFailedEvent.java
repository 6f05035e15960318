package com.garsavex.account;

/**
 * Event for a failed password change, with the error message and code.
 */
public final class ChangePasswordFailedEvent {
    /**
     * Both values are stored as given; nothing here checks the message for null or the code's
     * range.
     */
    private final String mErrorMessage;
    private final int mErrorCode;

    public ChangePasswordFailedEvent(String errorMessage, int errorCode) {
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
