package com.garsavex.models;

import com.garsavex.R;

/**
 * Constain elements to display dynamic info on the title bar.
 */
public class TitleBarDecoration
{

	private int navigationIconResource;

	private String upperText;

	private String lowerText;
	
	private String locationCountText;

	private boolean mTwoLineHeight;

	public TitleBarDecoration()
	{
		// Defaults to the launcher icon, so a decoration always has a navigation icon even if none
		// is set.
		this.navigationIconResource = R.mipmap.ic_launcher;
		// Null texts mean nothing is shown in that slot.
		this.upperText = null;
		this.lowerText = null;
		this.locationCountText = null;
		// Single line height unless a caller asks for two lines.
		mTwoLineHeight = false;
	}

	/**
	 * @return the navigationIconResource
	 */
	public int getNavigationIconResource()
	{
		return this.navigationIconResource;
	}

	/**
	 * @param navigationIconResource
	 *            the navigationIconResource to set
	 */
	public void setNavigationIconResource(int navigationIconResource)
	{
		this.navigationIconResource = navigationIconResource;
	}

	/**
	 * @return the upperText
	 */
	public String getUpperText()
	{
		return this.upperText;
	}

	/**
	 * @param upperText
	 *            the upperText to set
	 */
	public void setUpperText(String upperText)
	{
		this.upperText = upperText;
	}

	/**
	 * @return the lowerText
	 */
	public String getLowerText()
	{
		return this.lowerText;
	}

	/**
	 * @param lowerText
	 *            the lowerText to set
	 */
	public void setLowerText(String lowerText)
	{
		this.lowerText = lowerText;
	}

	public String getLocationCountText()
	{
		return locationCountText;
	}

	public void setLocationCountText(String locationCountText)
	{
		this.locationCountText = locationCountText;
	}

	/**
	 * Only stores the flag; the layout that reads it decides the title bar height.
	 */
	public void setTwoLineHeight(boolean twoLineHeight)
	{
		mTwoLineHeight = twoLineHeight;
	}

	public boolean isTwoLineHeight()
	{
		return mTwoLineHeight;
	}

}
