/*
 * Immutable holder of an icon resource id, a title and a subtitle for one device row, built by
 * UserAccountDecorationHelper and drawn by UserDeviceListItemModelAdapter.
 */
package com.garsavex.activities.account;

public class UserDeviceListItemModel
{
    private final int mIconResId;
    private final String mTitle;
    private final String mSubtitle;

    public UserDeviceListItemModel(int iconResId, String title, String subtitle)
    {
        mIconResId = iconResId;
        mTitle = title;
        mSubtitle = subtitle;
    }

    public int getIconResId()
    {
        return mIconResId;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getSubtitle()
    {
        return mSubtitle;
    }
}
