/*
 * Event with no data, signaling that a device was deactivated.
 */
package com.garsavex.account;

public final class DeactivateDeviceSuccessfulEvent {
    public DeactivateDeviceSuccessfulEvent() {
    }
}
