package com.garsavex.models;

/**
 * A titled point of a map track, drawn with the colour named by its icon name.
 */
public class MapWayPoint extends MapPoint {

	private static final long serialVersionUID = -2870310853418390746L;

	/**
	 * Title, description and icon name start as null and are set after construction; toString
	 * prints "null" for a missing title.
	 */
	private String mTitle;
	private String mDescription;
	private String mIconName;

	public MapWayPoint(double latitude, double longitude) {
		super(latitude, longitude);
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getIconName() {
		return mIconName;
	}

	public void setIconName(String iconName) {
		mIconName = iconName;
	}

	@Override
	public String toString() {
		return super.toString() + " " + mTitle;
	}
}
