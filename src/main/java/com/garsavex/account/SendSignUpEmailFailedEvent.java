package com.garsavex.account;

/**
 * Event for a sign up email that could not be sent, with the error message and code.
 */
public final class SendSignUpEmailFailedEvent {
    private final String mErrorMessage;
    private final int mErrorCode;

    /**
     * Stores the message and code unchanged; neither a null message nor any code value is
     * rejected.
     */
    public SendSignUpEmailFailedEvent(String errorMessage, int errorCode) {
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
