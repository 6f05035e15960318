package com.garsavex.account;

/**
 * Event for a failed device deactivation, with the error message and code.
 */
public final class DeactivateDeviceFailedEvent {
    private final String mErrorMessage;
    private final int mErrorCode;

    /**
     * Holds both values unchanged; no null check on the message and no range check on the code.
     */
    public DeactivateDeviceFailedEvent(String errorMessage, int errorCode) {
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
