package com.garsavex.account;

/**
 * Event for user input that the server accepted, carrying the checked input back.
 */
public final class CheckUserInputSuccessfulEvent {
    private final long mUserId;
    private final String mUsername;
    private final String mPassword;

    /**
     * Stored as given, the password included, so any subscriber receiving this event can read it
     * through getPassword.
     */
    public CheckUserInputSuccessfulEvent(long userId, String username, String password) {
        mUserId = userId;
        mUsername = username;
        mPassword = password;
    }

    public long getUserId() {
        return mUserId;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }
}
