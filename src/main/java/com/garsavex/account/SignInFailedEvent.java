/*
 * Immutable event describing a failed sign-in: an error message and code, a user id, a code
 * string, the user's devices and an active-device limit.
 */
package com.garsavex.account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SignInFailedEvent {
    private final String mErrorMessage;
    private final int mErrorCode;
    private final long mUserId;
    private final String mCode;
    private final int mActiveDeviceLimit;
    private final List<UserDevice> mDevices;

    /**
     * The devices argument comes before activeDeviceLimit, while the fields store them the other
     * way round; match this order when constructing.
     */
    public SignInFailedEvent(String errorMessage, int errorCode, long userId, String code, List<UserDevice> devices, int activeDeviceLimit) {
        mErrorMessage = errorMessage;
        mErrorCode = errorCode;
        mUserId = userId;
        mCode = code;
        mActiveDeviceLimit = activeDeviceLimit;

        // Copies the caller's list and wraps the copy read-only, so later changes to the source
        // list do not appear here; a null list becomes an empty one, so the getter never returns
        // null.
        if (devices != null)
            mDevices = Collections.unmodifiableList(new ArrayList<>(devices));
        else
            mDevices = Collections.emptyList();
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public long getUserId() {
        return mUserId;
    }

    public String getCode() {
        return mCode;
    }

    public List<UserDevice> getImmutableDeviceList() {
        return mDevices;
    }

    public int getActiveDeviceLimit() {
        return mActiveDeviceLimit;
    }
}
