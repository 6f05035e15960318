/*
 * Holds one immutable card style: a chapter id or icon id key, a name, front and back ARGB colors,
 * and a drawable resource. The ids and colors use -1 to mean absent, while hasIcon compares
 * against the empty placeholder drawable. Equality and hashing cover all six fields.
 */
package com.garsavex.sscdisplay;

import com.garsavex.R;

public class SscVisualIdentity {
	/**
	 * The -1 sentinels are also what SscVisualIdentityManager uses as defaults for empty id and
	 * color cells.
	 */
	public static final int NO_ICON_ID = -1;
	public static final int NO_CHAPTER_ID = -1;
	public static final int NO_COLOR = -1;
	private final int mChapterId;
	private final int mIconId;
	private final String mName;
	private final int mFrontColor;
	private final int mBackColor;
	private final int mIconResId;
	
	public SscVisualIdentity(int chapterId, int iconId, String name,
			int frontColor, int backColor, int iconResId) {
		super();
		mChapterId = chapterId;
		mIconId = iconId;
		mName = name;
		mFrontColor = frontColor;
		mBackColor = backColor;
		mIconResId = iconResId;
	}

	public int getChapterId() {
		return mChapterId;
	}

	public String getName() {
		return mName;
	}
	
	public int getFrontColor() {
		return mFrontColor;
	}

	public int getBackColor() {
		return mBackColor;
	}

	public int getIconResId() {
		return mIconResId;
	}
	
	public boolean hasIcon() {
		// The manager stores the placeholder when the icon cell is blank or names no drawable, so
		// this is false in both cases.
		return mIconResId != R.drawable.empty;
	}
	
	public boolean hasFrontColor() {
		return mFrontColor != NO_COLOR;
	}
	
	public boolean hasBackColor() {
		return mBackColor != NO_COLOR;
	}
	
	public boolean hasChapterId() {
		return mChapterId != NO_CHAPTER_ID;
	}
	
	public boolean hasIconId() {
		return mIconId != NO_ICON_ID;
	}
	
	public int getIconId() {
		return mIconId;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		SscVisualIdentity that = (SscVisualIdentity) o;
		
		// Calls mName.equals, so the name must not be null. Parsed identities always have a
		// non-empty name.
		return mChapterId == that.mChapterId && mIconId == that.mIconId
				&& mFrontColor == that.mFrontColor && mBackColor == that.mBackColor
				&& mIconResId == that.mIconResId && mName.equals(that.mName);
		
	}
	
	@Override
	public int hashCode() {
		// Uses the standard 31-multiplier hash over the same fields as equals, keeping the two
		// consistent.
		int result = mChapterId;
		result = 31 * result + mIconId;
		result = 31 * result + mName.hashCode();
		result = 31 * result + mFrontColor;
		result = 31 * result + mBackColor;
		result = 31 * result + mIconResId;
		return result;
	}
	
	@Override
	public String toString() {
		return "SscVisualIdentity{" +
				"mChapterId=" + mChapterId +
				", mIconId=" + mIconId +
				", mName='" + mName + '\'' +
				", mFrontColor=" + mFrontColor +
				", mBackColor=" + mBackColor +
				", mIconResId=" + mIconResId +
				'}';
	}
}
