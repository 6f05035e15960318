/*
 * Immutable result of a coupon validity check, posted on the default EventBus by
 * HasValidEventBusListener. After a request error the event carries responseCode -1, success
 * false, zero ids, null strings and neverRedeem false.
 */
package com.garsavex.network.api;

public final class HasValidCompletedEvent {
	public final int responseCode;
	public final String userMessage;
	public final boolean success;
	public final int couponId;
	public final String couponCode;
	public final int locationId;
	public final String productId;
	public final String discountProductId;
	public final boolean neverRedeem;

	public HasValidCompletedEvent(int responseCode, String userMessage, boolean success, int couponId, String couponCode, int locationId, String productId,
			String discountProductId, boolean neverRedeem) {
		this.responseCode = responseCode;
		this.userMessage = userMessage;
		this.success = success;
		this.couponId = couponId;
		this.couponCode = couponCode;
		this.locationId = locationId;
		this.productId = productId;
		this.discountProductId = discountProductId;
		this.neverRedeem = neverRedeem;
	}
}
