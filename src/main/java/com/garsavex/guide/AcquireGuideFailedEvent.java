package com.garsavex.guide;

/**
 * Posted when a guide could not be acquired, with the error code and message.
 */
public final class AcquireGuideFailedEvent
{
    private final int mErrorCode;
    private final String mErrorMessage;

    public AcquireGuideFailedEvent(final int errorCode, final String errorMessage)
    {
        // Both values are final and stored as given; the message is not checked and may be null.
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode()
    {
        return mErrorCode;
    }

    public String getErrorMessage()
    {
        return mErrorMessage;
    }
}
