package com.garsavex.account;

/**
 * Event for a failed password set, with the error message and code.
 */
public final class SetPasswordFailedEvent {
    private final String mErrorMessage;
    private final int mErrorCode;

    /**
     * Both values are stored as given; nothing here checks the message for null or the code.
     */
    public SetPasswordFailedEvent(String errorMessage, int errorCode) {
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
