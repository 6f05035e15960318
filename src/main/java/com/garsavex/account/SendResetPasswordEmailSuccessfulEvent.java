/*
 * Event with no data, signaling that a reset-password email was sent.
 */
package com.garsavex.account;

public final class SendResetPasswordEmailSuccessfulEvent {
    public SendResetPasswordEmailSuccessfulEvent() {
    }
}
