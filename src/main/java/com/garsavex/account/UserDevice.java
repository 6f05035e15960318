/*
 * Immutable record of one device on a user's account: its id, platform and model, its last sign-in
 * and sync times, and whether it is active and whether it is the current one. Identity rests only
 * on the id string.
 */
package com.garsavex.account;

import com.garsavex.helpers.Platform;

import java.io.Serializable;
import java.util.Date;

public final class UserDevice implements Serializable {

    private final String mId;

    private final Platform mPlatform;

    private final String mModel;

    private final Date mLastSignedIn;

    private final Date mLastSynced;

    private final boolean mActive;

    private final boolean mCurrent;

    public UserDevice(String id, Platform platform, String model, Date lastSignedIn, Date lastSynced,
                      boolean active, boolean current) {
        mId = id;
        mPlatform = platform;
        mModel = model;
        mLastSignedIn = lastSignedIn;
        mLastSynced = lastSynced;
        mActive = active;
        mCurrent = current;
    }

    public String getId() {
        return mId;
    }

    public Platform getPlatform() {
        return mPlatform;
    }

    public String getModel() {
        return mModel;
    }

    public Date getLastSignedIn() {
        return mLastSignedIn;
    }

    public Date getLastSynced() {
        return mLastSynced;
    }

    public boolean isActive() {
        return mActive;
    }

    public boolean isCurrent() {
        return mCurrent;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserDevice that = (UserDevice) o;
        // Devices with the same id are equal even when their flags or dates differ. The id must be
        // non-null here and in hashCode.
        return mId.equals(that.mId);
    }

    @Override
    public int hashCode() {
        // Uses only the id, matching equals.
        return mId.hashCode();
    }

    @Override
    public String toString() {
        return "UserDevice{" +
                "mId='" + mId + '\'' +
                ", mPlatform=" + mPlatform +
                ", mModel='" + mModel + '\'' +
                ", mLastSignedIn=" + mLastSignedIn +
                ", mLastSynced=" + mLastSynced +
                ", mActive=" + mActive +
                ", mCurrent=" + mCurrent +
                '}';
    }
}
