package com.garsavex.activities.nearmenow;

import android.support.annotation.DrawableRes;

/**
 * This is one row's display state. The selection flag is kept here and changed by the fragment,
 * then drawn by the adapter on the next refresh.
 */
final class FacilityTypeListItem {
    @DrawableRes
    private int mIconResId;
    private String mTypeGroupName;
    private String mTypeName;
    private boolean mIsSelected;
    private boolean mAnimateSelectionChange;
    private int mFacilityTypeId;

    /**
     * The selected value is the initial state, which the fragment may later change on taps or
     * preselection.
     */
    public FacilityTypeListItem(int facilityTypeId, @DrawableRes int iconResId, String typeName, String typeGroupName, boolean selected) {
        mFacilityTypeId = facilityTypeId;
        mIconResId = iconResId;
        mTypeName = typeName;
        mTypeGroupName = typeGroupName;
        mIsSelected = selected;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public String getTypeGroupName() {
        return mTypeGroupName;
    }

    public String getTypeName() {
        return mTypeName;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean isSelected) {
        this.mIsSelected = isSelected;
    }

    /**
     * Indicate whether the selection change should be animated at the next time the list view is refreshed. <b>Attention!</b> You still have to call {@code notifyDataSetChanged()} on the
     * adapter, setting this flag alone does not trigger a refresh.
     *
     * @param animateSelectionChange Set it to <code>true</code> only if you have a reason to believe that the selection change is caused by user interaction.
     */
    public void setAnimateSelectionChange(boolean animateSelectionChange) {
        mAnimateSelectionChange = animateSelectionChange;
    }

    public boolean shouldAnimateSelectionChange() {
        return mAnimateSelectionChange;
    }

    public int getFacilityTypeId() {
        return mFacilityTypeId;
    }
}
