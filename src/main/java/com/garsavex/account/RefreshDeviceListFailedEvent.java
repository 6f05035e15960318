package com.garsavex.account;

/**
 * Event for a failed refresh of the device list, with the error message and code.
 */
public final class RefreshDeviceListFailedEvent {
    private final String mErrorMessage;
    private final int mErrorCode;

    /**
     * Both values are kept exactly as passed; a null message or any code value is accepted.
     */
    public RefreshDeviceListFailedEvent(String errorMessage, int errorCode) {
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
