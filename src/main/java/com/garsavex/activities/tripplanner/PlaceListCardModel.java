/*
 * Holds the display data for one place list card in a grid: title, subtitle, color, a hero image
 * given as a file path or a drawable resource, map shape and icon resources, a context menu
 * resource and the sync state. Identity is the UUID alone, fixed at construction. Every other
 * field except the context menu resource can be changed through setters.
 */
package com.garsavex.activities.tripplanner;

import android.text.TextUtils;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;

import java.util.UUID;

public class PlaceListCardModel implements PlaceListGridCardModel
{
	private final UUID mId;
	private String mTitle;
	private String mSubtitle;
	private int mColor;
	private String mHeroImagePath;
	private int mHeroImageResId;
	private PlaceListSyncState mPlaceListSyncState;
	private int mMapShapeResId;
	private int mMapIconResId;
	private int mContextMenuResId;

	public PlaceListCardModel(
			UUID id,
			String title,
			String nonSeparatorChildCount,
			int color,
			String heroImagePath,
			int heroImageResId,
			int mapShapeResId,
			int mapIconResId,
			int contextMenuResId,
			PlaceListSyncState state)
	{
		mId = id;
		mTitle = title;
		// The child count string is stored as the subtitle and can later be replaced with
		// setSubtitle.
		mSubtitle = nonSeparatorChildCount;
		mColor = color;
		mHeroImagePath = heroImagePath;
		mHeroImageResId = heroImageResId;
		mPlaceListSyncState = state;

		// A warning is logged when a non-empty path is given and the resource ID is anything other
		// than the empty drawable.
		if (!TextUtils.isEmpty(heroImagePath) && heroImageResId != R.drawable.empty)
		{
			TwLog.w(this.getClass(),
					"A PlaceListCardModel cannot have both a heroImagePath and a heroImageResId! Ignoring heroImageResId...");
		}

		mMapShapeResId = mapShapeResId;
		mMapIconResId = mapIconResId;
		mContextMenuResId = contextMenuResId;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		PlaceListCardModel that = (PlaceListCardModel) o;

		// Only the UUID is compared, so two cards for the same list are equal even when their
		// titles or sync states differ; because of the exact-class check, a subclass instance is
		// never equal to an instance of this class.
		return mId.equals(that.mId);
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals; hashing only the UUID keeps a card's hash stable when its
		// mutable fields change.
		return mId.hashCode();
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getSubtitle()
	{
		return mSubtitle;
	}

	public int getColor()
	{
		return mColor;
	}

	public String getHeroImagePath()
	{
		return mHeroImagePath;
	}

	public int getMapIconResId()
	{
		return mMapIconResId;
	}

	public int getMapShapeResId()
	{
		return mMapShapeResId;
	}

	public int getHeroImageResId()
	{
		return mHeroImageResId;
	}

	public int getContextMenuResId()
	{
		return mContextMenuResId;
	}

	public PlaceListSyncState getPlaceListSyncState()
	{
		return mPlaceListSyncState;
	}

	public void setPlaceListSyncState(PlaceListSyncState syncState)
	{
		mPlaceListSyncState = syncState;
	}

	public UUID getId()
	{
		return mId;
	}

	public void setTitle(String title)
	{
		mTitle = title;
	}

	public void setColor(int color)
	{
		mColor = color;
	}

	public void setSubtitle(String subtitle)
	{
		mSubtitle = subtitle;
	}

	public void setHeroImagePath(String heroImagePath)
	{
		mHeroImagePath = heroImagePath;
	}

	public void setHeroImageResId(int heroImageResId)
	{
		mHeroImageResId = heroImageResId;
	}

	public void setMapShapeResId(int mapShapeResId)
	{
		mMapShapeResId = mapShapeResId;
	}

	public void setMapIconResId(int mapIconResId)
	{
		mMapIconResId = mapIconResId;
	}
}
