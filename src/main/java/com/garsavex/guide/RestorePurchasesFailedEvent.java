package com.garsavex.guide;

/**
 * Posted when purchases could not be restored, with the error code and message.
 */
public final class RestorePurchasesFailedEvent
{
    private final int mErrorCode;
    private final String mErrorMessage;

    public RestorePurchasesFailedEvent(final int errorCode, final String errorMessage)
    {
        // Final fields, so the event cannot change after it has been posted.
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
