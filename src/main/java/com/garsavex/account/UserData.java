/*
 * Immutable profile data for a user, plus a mutable Builder that collects the same nine values and
 * creates an instance through the constructor. The constructor turns blank first and last names
 * into null, and getFullName joins whichever of the two remain. Equality and hash code cover all
 * nine fields, and username and email are compared without null checks. The Builder can start
 * empty or from an existing instance, so a caller can copy current data, change some values with
 * the setters and build a new object.
 */
package com.garsavex.account;

import java.io.Serializable;
import java.util.Date;

public final class UserData implements Serializable {

    private final String mUsername;

    private final String mEmail;

    private final String mFirstName;

    private final String mLastName;

    private final Date mDateOfBirth;

    private final String mProfilePictureUrl;

    private final String mPasswordHint;

    private final boolean mHasPassword;

    private final boolean mSubscribedToNewsletter;

    public UserData(String username, String email, String firstName, String lastName,
                    Date dateOfBirth, String profilePictureUrl, String passwordHint,
                    boolean hasPassword, boolean subscribedToNewsletter) {
        this.mUsername = username;
        this.mEmail = email;
        // A name that is null, empty or only whitespace is stored as null, so later code needs
        // only a null check. For example, "  " becomes null, while " Ann " is kept untrimmed.
        this.mFirstName = firstName == null || firstName.trim().isEmpty() ? null : firstName;
        this.mLastName = lastName == null || lastName.trim().isEmpty() ? null : lastName;
        this.mDateOfBirth = dateOfBirth;
        this.mProfilePictureUrl = profilePictureUrl;
        this.mPasswordHint = passwordHint;
        this.mHasPassword = hasPassword;
        this.mSubscribedToNewsletter = subscribedToNewsletter;
    }

    public String getUsername() { return mUsername; }

    public String getEmail() { return mEmail; }

    public String getFirstName() { return mFirstName; }

    public String getLastName() { return mLastName; }

    /**
     * Joins first and last name with one space when both are set, falls back to whichever one is
     * set, and returns null when neither is. With "Ann" and a blank last name it returns "Ann".
     */
    public String getFullName() {
        String fullName = null;

        if (mFirstName != null && mLastName != null) {
            fullName = mFirstName + " " + mLastName;
        } else if (mFirstName != null) {
            fullName = mFirstName;
        } else if (mLastName != null) {
            fullName = mLastName;
        }

        return fullName;
    }

    public Date getDateOfBirth() { return mDateOfBirth; }

    public String getProfilePictureUrl() { return mProfilePictureUrl; }

    public String getPasswordHint() { return mPasswordHint; }

    public boolean hasPassword() { return mHasPassword; }

    public boolean isSubscribedToNewsletter() { return mSubscribedToNewsletter; }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserData userData = (UserData) o;
        // Methods are called on username and email without null checks, so this object must have
        // both set. The remaining object fields treat two nulls as equal.
        return mHasPassword == userData.mHasPassword &&
                mSubscribedToNewsletter == userData.mSubscribedToNewsletter &&
                mUsername.equals(userData.mUsername) &&
                mEmail.equals(userData.mEmail) &&
                (mFirstName != null ? mFirstName.equals(userData.mFirstName) : userData.mFirstName == null) &&
                (mLastName != null ? mLastName.equals(userData.mLastName) : userData.mLastName == null) &&
                (mDateOfBirth != null ? mDateOfBirth.equals(userData.mDateOfBirth) : userData.mDateOfBirth == null) &&
                (mProfilePictureUrl != null ?
                        mProfilePictureUrl.equals(userData.mProfilePictureUrl) :
                        userData.mProfilePictureUrl == null) &&
                (mPasswordHint != null ?
                        mPasswordHint.equals(userData.mPasswordHint) :
                        userData.mPasswordHint == null);

    }

    @Override
    public int hashCode() {
        // Combines the same nine fields that equals compares, multiplying by 31 at each step, so
        // equal objects get equal hashes. Null fields add 0, and booleans add 1 or 0. Username and
        // email must be non-null here as well.
        int result = mUsername.hashCode();
        result = 31 * result + mEmail.hashCode();
        result = 31 * result + (mFirstName != null ? mFirstName.hashCode() : 0);
        result = 31 * result + (mLastName != null ? mLastName.hashCode() : 0);
        result = 31 * result + (mDateOfBirth != null ? mDateOfBirth.hashCode() : 0);
        result = 31 * result + (mProfilePictureUrl != null ? mProfilePictureUrl.hashCode() : 0);
        result = 31 * result + (mPasswordHint != null ? mPasswordHint.hashCode() : 0);
        result = 31 * result + (mHasPassword ? 1 : 0);
        result = 31 * result + (mSubscribedToNewsletter ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // The password hint is not part of this text.
        return "UserData{" +
                "mUsername='" + mUsername + '\'' +
                ", mEmail='" + mEmail + '\'' +
                ", mFirstName='" + mFirstName + '\'' +
                ", mLastName='" + mLastName + '\'' +
                ", mDateOfBirth=" + mDateOfBirth +
                ", mProfilePictureUrl='" + mProfilePictureUrl + '\'' +
                ", mHasPassword=" + mHasPassword +
                ", mSubscribedToNewsletter=" + mSubscribedToNewsletter +
                '}';
    }

    /**
     * Mutable collector of the nine constructor values. Nothing is checked until build, where the
     * constructor applies its blank-name rule.
     */
    public static final class Builder {

        private String mUsername;

        private String mEmail;

        private String mFirstName;

        private String mLastName;

        private Date mDateOfBirth;

        private String mProfilePictureUrl;

        private String mPasswordHint;

        private boolean mHasPassword;

        private boolean mSubscribedToNewsletter;

        /**
         * Starts with every string and the date set to null and both flags set to false.
         */
        public Builder() { }

        /**
         * Copies all nine values from the given instance, whose names are already normalized.
         */
        public Builder(UserData userData) {
            mUsername = userData.getUsername();
            mEmail = userData.getEmail();
            mFirstName = userData.getFirstName();
            mLastName = userData.getLastName();
            mDateOfBirth = userData.getDateOfBirth();
            mProfilePictureUrl = userData.getProfilePictureUrl();
            mPasswordHint = userData.getPasswordHint();
            mHasPassword = userData.hasPassword();
            mSubscribedToNewsletter = userData.isSubscribedToNewsletter();
        }

        /**
         * Each call creates a new UserData from the current values, so one builder can produce
         * several instances. A blank first name set here still ends up null.
         */
        public UserData build() {
            return new UserData(mUsername, mEmail, mFirstName, mLastName, mDateOfBirth,
                    mProfilePictureUrl, mPasswordHint, mHasPassword, mSubscribedToNewsletter);
        }

        /**
         * Each setter returns this builder so calls can be chained.
         */
        public Builder setUsername(String username) {
            mUsername = username;
            return this;
        }

        public Builder setEmail(String email) {
            mEmail = email;
            return this;
        }

        public Builder setFirstName(String firstName) {
            mFirstName = firstName;
            return this;
        }

        public Builder setLastName(String lastName) {
            mLastName = lastName;
            return this;
        }

        public Builder setDateOfBirth(Date dateOfBirth) {
            mDateOfBirth = dateOfBirth;
            return this;
        }

        public Builder setProfilePictureUrl(String profilePictureUrl) {
            mProfilePictureUrl = profilePictureUrl;
            return this;
        }

        public Builder setPasswordHint(String passwordHint) {
            mPasswordHint = passwordHint;
            return this;
        }

        public Builder setHasPassword(boolean hasPassword) {
            mHasPassword = hasPassword;
            return this;
        }

        public Builder setSubscribedToNewsletter(boolean subscribedToNewsletter) {
            mSubscribedToNewsletter = subscribedToNewsletter;
            return this;
        }

    }
}
