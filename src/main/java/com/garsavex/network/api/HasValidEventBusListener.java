/*
 * Turns the outcome of a coupon request into one HasValidCompletedEvent on the default EventBus,
 * so subscribers need no reference to the request. Start and cancel post nothing, so a cancelled
 * request produces no event.
 */
package com.garsavex.network.api;

import com.garsavex.network.ConnectionListener;
import com.garsavex.network.Request;

import de.greenrobot.event.EventBus;

public final class HasValidEventBusListener implements ConnectionListener<CouponResponse> {
	@Override
	public void onStart(Request<CouponResponse> request) {}

	@Override
	public void onCancel(Request<CouponResponse> request) {}

	@Override
	public void onError(Request<CouponResponse> request, Exception exception) {
		EventBus.getDefault().post(new HasValidCompletedEvent(-1, null, false, 0, null, 0, null, null, false));
	}

	@Override
	public void onFinish(Request<CouponResponse> request, CouponResponse response) {
		// success needs both the HTTP status and the API status to be OK; the other fields are
		// copied from the response as is.
		EventBus.getDefault().post(new HasValidCompletedEvent(
				response.getApiResponseCode(),
				response.getUserMessage(),
				response.isHttpStatusOk() && response.isApiStatusOK(),
				response.getCouponId(),
				response.getCode(),
				response.getLocationId(),
				response.getProductId(),
				response.getDiscountProductId(),
				response.isNeverRedeem()
		));
	}
}
