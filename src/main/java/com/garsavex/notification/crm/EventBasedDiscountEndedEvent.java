/*
 * EventBus payload posted when an event-based discount is cancelled, carrying its product id or
 * null.
 */
package com.garsavex.notification.crm;

public class EventBasedDiscountEndedEvent {
    public final String productId;

    public EventBasedDiscountEndedEvent(String productId) {
        this.productId = productId;
    }
}
