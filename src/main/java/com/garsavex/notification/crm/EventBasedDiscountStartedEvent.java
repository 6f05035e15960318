/*
 * Carries the product id of a discount campaign that has just started, for EventBus subscribers.
 */
package com.garsavex.notification.crm;

public class EventBasedDiscountStartedEvent {

    public final String productId;

    public EventBasedDiscountStartedEvent(String productId) {

        this.productId = productId;
    }
}
