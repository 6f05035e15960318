/*
 * Event with no data, signaling that a password reset succeeded.
 */
package com.garsavex.account;

public final class ResetPasswordSuccessfulEvent {
    public ResetPasswordSuccessfulEvent() {
    }
}
