/*
 * Holds the display data for one place list item card: id, separator flag, title, subtitle, color,
 * a remote hero image path with a bundled fallback resource, map shape and icon resources, and
 * unavailable and locked flags. The id is final while most other fields have setters, and equality
 * and hashing use only the id, so an instance still matches its earlier self after its content is
 * changed.
 */
package com.garsavex.activities.tripplanner;

import com.garsavex.R;

import java.util.UUID;

public class PlaceListItemCardModel implements PlaceListItemGridCardModel {

    private final UUID mId;
    private boolean mIsSeparator;
    private String mTitle;
    private String mSubtitle;
    private int mColor;
    private String mHeroImagePath;
    private int mHeroImageResId;
    private int mMapShapeResId;
    private int mMapIconResId;
    private boolean mShowAsUnavailable;
    private boolean mShowLock;

    /**
     * No argument is checked; the id must be non-null, since equals and hashCode call methods on
     * it.
     */
    public PlaceListItemCardModel(UUID id, boolean isSeparator, String title, String subtitle, int color, String heroImagePath,
                                  int heroImageResId, int mapShapeResId, int mapIconResId, boolean showAsUnavailable,
                                  boolean showLock) {
        mId = id;
        mIsSeparator = isSeparator;
        mTitle = title;
        mSubtitle = subtitle;
        mColor = color;
        mHeroImagePath = heroImagePath;
        mHeroImageResId = heroImageResId;
        mMapShapeResId = mapShapeResId;
        mMapIconResId = mapIconResId;
        mShowAsUnavailable = showAsUnavailable;
        mShowLock = showLock;
    }

    /**
     * Only ids are compared, so two cards with the same id but different titles are equal; the
     * exact-class check keeps subclass instances unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PlaceListItemCardModel that = (PlaceListItemCardModel) o;

        return mId.equals(that.mId);

    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    public boolean isSeparator() {
        return mIsSeparator;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public String getHeroImagePath() {
        return mHeroImagePath;
    }

    public UUID getId() {
        return mId;
    }

    public void setHeroImagePath(String heroImagePath) {
        this.mHeroImagePath = heroImagePath;
    }

    public void setHeroImageResId(int heroImageResId) {
        this.mHeroImageResId = heroImageResId;
    }

    public void setMapShapeResId(int mapShapeResId) {
        this.mMapShapeResId = mapShapeResId;
    }

    public void setMapIconResId(int mapIconResId) {
        this.mMapIconResId = mapIconResId;
    }

    public int getHeroImageResId() {
        return mHeroImageResId;
    }

    public int getMapShapeResId() {
        return mMapShapeResId;
    }

    public int getMapIconResId() {
        return mMapIconResId;
    }

    public boolean showAsUnavailable() {
        return mShowAsUnavailable;
    }

    public boolean showAsLocked() {
        return mShowLock;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setShowAsUnavailable(boolean showAsUnavailable) {
        mShowAsUnavailable = showAsUnavailable;
    }

    public void setShowAsLocked(boolean isLocked) {
        mShowLock = isLocked;
    }

    /**
     * Returns the same menu for every card, whatever its separator, unavailable or locked state.
     */
    public int getContextMenuResId() {
        return R.menu.menu_card_place_list_item;
    }
}
