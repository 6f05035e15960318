/*
 * Immutable snapshot of an account: identity provider, numeric id, profile data, and a device list
 * with an active device limit. Most getters forward to the wrapped UserData. The copy constructors
 * build a new User from an existing one, either swapping in new devices and limit or swapping in
 * new UserData, and all field setup runs through the five-argument constructor. Equality and hash
 * code depend only on the id.
 */
package com.garsavex.account;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class User implements Serializable {

    private final IdentityProvider mProvider;

    private final long mId;

    private final UserData mUserData;

    private final List<UserDevice> mDevices;

    private final int mActiveDeviceLimit;


    /**
     * Creates a user with no devices and an active device limit of zero.
     */
    public User(IdentityProvider provider, long id, UserData userData) {
        this(provider, id, userData, Collections.<UserDevice>emptyList(), 0);
    }

    public User(IdentityProvider provider, long id, UserData userData, List<UserDevice> devices,
                int activeDeviceLimit) {
        mProvider = provider;
        mId = id;
        mUserData = userData;
        // The list is copied into a new ArrayList and wrapped read-only, so later changes to the
        // caller's list do not reach this user. A null list becomes an empty one.
        mDevices = Collections.unmodifiableList(
                devices == null ?
                        Collections.<UserDevice>emptyList() :
                        new ArrayList<>(devices)
        );
        mActiveDeviceLimit = activeDeviceLimit;
    }

    /**
     * Keeps the provider, id and user data of the given user and replaces only the devices and the
     * limit.
     */
    public User(User user, List<UserDevice> devices, int activeDeviceLimit) {
        this(
                user.getIdentityProvider(),
                user.getId(),
                user.getUserData(),
                devices,
                activeDeviceLimit
        );
    }

    /**
     * Keeps everything except the user data, which is replaced. The device list is copied again
     * through the main constructor.
     */
    public User(User user, UserData userData) {
        this(
                user.getIdentityProvider(),
                user.getId(),
                userData,
                user.getImmutableDeviceList(),
                user.getActiveDeviceLimit()
        );
    }

    public User(User user) {
        this(
                user.getIdentityProvider(),
                user.getId(),
                user.getUserData(),
                user.getImmutableDeviceList(),
                user.getActiveDeviceLimit()
        );
    }

    public IdentityProvider getIdentityProvider() {
        return mProvider;
    }

    public long getId() {
        return mId;
    }

    public String getUsername() {
        return mUserData.getUsername();
    }

    public String getFullName() {
        return mUserData.getFullName();
    }

    public String getEmail() {
        return mUserData.getEmail();
    }

    public String getFirstName() {
        return mUserData.getFirstName();
    }

    public String getLastName() {
        return mUserData.getLastName();
    }

    public Date getDateOfBirth() {
        return mUserData.getDateOfBirth();
    }

    public String getProfilePictureUrl() {
        return mUserData.getProfilePictureUrl();
    }

    public String getPasswordHint() {
        return mUserData.getPasswordHint();
    }

    public boolean hasPassword() {
        return mUserData.hasPassword();
    }

    public boolean isSubscribedToNewsletter() {
        return mUserData.isSubscribedToNewsletter();
    }

    /**
     * Returns the original {@link UserData} instance.
     */
    public UserData getUserData() {
        return mUserData;
    }

    /**
     * Returns the read-only list built in the constructor, so add or remove calls on it throw
     * UnsupportedOperationException.
     */
    public List<UserDevice> getImmutableDeviceList() {
        return mDevices;
    }

    public int getActiveDeviceLimit() {
        return mActiveDeviceLimit;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        User user = (User) o;
        // Only the id is compared, so two users with the same id but different providers or data
        // are equal.
        return mId == user.mId;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves. For id 5 the result
        // is 5, and for 1L << 32 it is 1.
        return (int) (mId ^ (mId >>> 32));
    }

    @Override
    public String toString() {
        return "User{" +
                "mProvider=" + mProvider.getUniqueProviderName() +
                ", mId=" + mId +
                ", mUserData=" + mUserData +
                ", mDevices=" + mDevices +
                ", mActiveDeviceLimit=" + mActiveDeviceLimit +
                '}';
    }
}
