/*
 * Links overlay icon names to drawable resources.
 */
package com.garsavex.models;

import com.garsavex.R;

public enum LocationImageOverlayIcon {
    NONE("", R.drawable.empty),
    STAR("overlay_star", R.drawable.ic_location_image_overlay_icon_star),
    HOHO_VIENNA_PASS("overlay_hoho_vp", R.drawable.ic_location_image_overlay_icon_vienna_pass),
    HOHO_VIENNA_SIGHTSEEING("overlay_hoho_vsst", R.drawable.ic_location_image_overlay_icon_vienna_sightseeing),
    MASTERCARD_ACCEPTED("overlay_mastercard", R.drawable.ic_location_image_overlay_icon_mastercard);

    private final String mIconName;
    private final int mIconResId;

    LocationImageOverlayIcon(String iconName, int iconResId) {
        mIconName = iconName;
        mIconResId = iconResId;
    }

    public String getIconName() {
        return mIconName;
    }

    public int getIconResId() {
        return mIconResId;
    }

    /**
     * Scans all constants and compares each stored name with equals, so a null or unknown name
     * matches nothing and falls back to NONE.
     */
    public static LocationImageOverlayIcon fromIconName(String iconName) {
        for (LocationImageOverlayIcon overlayIcon : LocationImageOverlayIcon.values()) {
            if (overlayIcon.mIconName.equals(iconName)) {
                return overlayIcon;
            }
        }

        return NONE;
    }
}
