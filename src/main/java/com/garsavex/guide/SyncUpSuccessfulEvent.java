/*
 * Signals that a sync up finished and records the user id it ran for.
 */
package com.garsavex.guide;

public class SyncUpSuccessfulEvent
{
    private final long mUserId;

    public SyncUpSuccessfulEvent(final long userId)
    {
        mUserId = userId;
    }

    public long getUserId()
    {
        return mUserId;
    }
}
