/*
 * Event with no data, signaling that a sign-up email was sent.
 */
package com.garsavex.account;

public final class SendSignUpEmailSuccessfulEvent {
    public SendSignUpEmailSuccessfulEvent() {
    }
}
