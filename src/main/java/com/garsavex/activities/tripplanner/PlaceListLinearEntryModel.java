/*
 * Row model for the linear place list adapter: a title, a colour int and a selected flag. The flag
 * is the only field that can change after construction.
 */
package com.garsavex.activities.tripplanner;

public class PlaceListLinearEntryModel {
	private String mTitle;
	private int mColor;
	private boolean mIsSelected;

	public PlaceListLinearEntryModel(String title, int color, boolean isSelected) {
		mTitle = title;
		mColor = color;
		mIsSelected = isSelected;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getColor() {
		return mColor;
	}

	public boolean isSelected() {
		return mIsSelected;
	}

	public void setIsSelected(boolean isSelected) {
		mIsSelected = isSelected;
	}
}
