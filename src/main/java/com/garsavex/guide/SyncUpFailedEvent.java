package com.garsavex.guide;

/**
 * Posted when an up sync failed, with the error code and message.
 */
public final class SyncUpFailedEvent
{
    private final int mErrorCode;
    private final String mErrorMessage;

    public SyncUpFailedEvent(final int errorCode, final String errorMessage)
    {
        // Both fields are final; nothing is checked or converted on construction.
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
