/*
 * Event that records a purchased product id and the item class it belongs to, so receivers can
 * match it to a specific item.
 */
package com.garsavex.billing;

/**
 * Informs that an item was purchased.
 */
public class ItemPurchasedEvent {

	String mInAppProductId;
	Class<? extends PurchasableItem> mType;

	public ItemPurchasedEvent(String inAppProductId, Class<? extends PurchasableItem> type) {
		mInAppProductId = inAppProductId;
		mType = type;
	}

	public String getInAppProductId() {
		return mInAppProductId;
	}

	public Class<? extends PurchasableItem> getType() {
		return mType;
	}

	public <S extends PurchasableItem> boolean isForItem(S item) {
		// Both must hold: the product id must be equal and the item must be an instance of mType
		// or one of its subclasses.
		return mInAppProductId.equals(item.getInAppProductId()) && mType.isInstance(item);
	}
}
