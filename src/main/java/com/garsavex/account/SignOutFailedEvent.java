package com.garsavex.account;

/**
 * Event for a failed sign out, with the error message and code.
 */
public final class SignOutFailedEvent {
    private final String mErrorMessage;
    private final int mErrorCode;

    /**
     * Both values are stored as given; nothing here checks the message for null or the code.
     */
    public SignOutFailedEvent(String errorMessage, int errorCode) {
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
