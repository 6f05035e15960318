/*
 * Lists pin styles for places, each pairing a stored numeric id with a drawable resource for that
 * pin.
 */
package com.garsavex.models;

import com.garsavex.R;

public enum PlaceItemPinType
{
	DEFAULT(0, R.drawable.ic_custom_pin_0),
	CROSS(1, R.drawable.ic_custom_pin_1),
	HEART(2, R.drawable.ic_custom_pin_2),
	DIAMOND(3, R.drawable.ic_custom_pin_3),
	STAR(4, R.drawable.ic_custom_pin_4),
	HOUSE(5, R.drawable.ic_custom_pin_5);
	
	private int mId;
	private int mDrawableResId;
	
	private PlaceItemPinType(int id, int drawableResId)
	{
		mId = id;
		mDrawableResId = drawableResId;
	}
	
	public int getDrawableResId() 
	{
		return mDrawableResId;
	}
	
	/**
	 * Scans the constants for a matching id and falls back to DEFAULT for any unlisted id, so
	 * getById(9) gives DEFAULT and never returns null.
	 */
	public static PlaceItemPinType getById(int id)
	{
		for(PlaceItemPinType pinType : values())
		{
			if(pinType.mId == id)
			{
				return pinType;
			}
		}
		
		return DEFAULT;
	}
	
	public int getId()
	{
		return mId;
	}
}
