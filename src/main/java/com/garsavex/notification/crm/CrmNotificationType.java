/*
 * Enumerates the CRM notification kinds, binds each to a handler class, and turns action strings
 * back into kinds without throwing.
 */
package com.garsavex.notification.crm;

import com.garsavex.helpers.TwLog;

public enum CrmNotificationType {
	PREVIEW_PURCHASE_REMINDER(PreviewPurchaseReminderHandler.class),
	NO_GUIDE_REMINDER(NoGuideReminderHandler.class), EVENT_BASED_DISCOUNT(EventBasedDiscountHandler.class);
	
	Class<? extends CrmNotificationHandler> mHandlerType;

	private CrmNotificationType(Class<? extends CrmNotificationHandler> handlerType) {
		mHandlerType = handlerType;
	}
	
	/**
	 * A fresh handler instance is created reflectively on each call.
	 */
	public CrmNotificationHandler newHandler() {
		try {
			return mHandlerType.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Could not instantiate handler for type: " + name());
		}
	}
	
	/**
	 * Unknown or null names are logged and yield null instead of an exception.
	 */
	public static CrmNotificationType nullableValueOf(String typeName) {
		for (CrmNotificationType type : CrmNotificationType.values()) {
			if (type.name().equals(typeName)) {
				return type;
			}
		}
		TwLog.e(CrmNotificationType.class, "Unknown CrmNotificationType name: " + typeName);
		return null;
	}
}
