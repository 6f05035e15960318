/*
 * Lists kinds of purchase, each with a fixed id from 1 to 6 returned by getId.
 */
package com.garsavex.models;

public enum MobilePurchaseType
{
	PREVIEW(1),
	PREMIUM(2),
	BASIC_FREE(3),
	BASIC_PAID(4),
	PACKAGE(5),
	GIFT_PACKAGE(6);

	private final int mId;

	MobilePurchaseType(int id)
	{
		mId = id;
	}

	public int getId()
	{
		return mId;
	}
}
