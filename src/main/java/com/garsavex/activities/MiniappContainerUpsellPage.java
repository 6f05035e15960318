/*
 * Holds the resolved string, drawable and color resource ids for one upsell slide. The ids are
 * looked up by name from a slide number, and the object is immutable once built.
 */
package com.garsavex.activities;

import android.content.Context;
import android.content.res.Resources;

/**
 * Container for a page's description in the miniapp-container-upsell screen.
 */
public final class MiniappContainerUpsellPage {
    private final int mTitleResId;
    private final int mMessageResId;
    private final int mIconResId;
    private final int mColorResId;

    private MiniappContainerUpsellPage(int titleResId, int messageResId, int iconResId,
                                       int colorResId) {
        mTitleResId = titleResId;
        mMessageResId = messageResId;
        mIconResId = iconResId;
        mColorResId = colorResId;
    }

    public int getTitleResId() {
        return mTitleResId;
    }

    public int getMessageResId() {
        return mMessageResId;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public int getColorResId() {
        return mColorResId;
    }

    /**
     * Builds four resource names from pos and resolves them in the app's package. For pos 2 these
     * are the string miniapp_container_upsell_title_slide_2, the message string, the drawable
     * ic_miniapp_container_upsell_slide_2 and the color miniapp_container_upsell_slide_2.
     */
    public static MiniappContainerUpsellPage newInstance(int pos, Context context)
            throws IllegalArgumentException {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();

        int titleResId = resources.getIdentifier(
                "miniapp_container_upsell_title_slide_" + pos,
                "string", packageName);

        // getIdentifier returns 0 for an unknown name, so each missing resource stops the lookup
        // with an exception naming the slide number.
        if (titleResId == 0) {
            throw new IllegalArgumentException("No title resource found for page at position: "
                    + pos);
        }

        int messageResId = resources.getIdentifier(
                "miniapp_container_upsell_message_slide_" + pos,
                "string", packageName);

        if (messageResId == 0) {
            throw new IllegalArgumentException("No message resource found for page at position: "
                    + pos);
        }

        int iconResId = resources.getIdentifier(
                "ic_miniapp_container_upsell_slide_" + pos,
                "drawable", packageName);

        if (iconResId == 0) {
            throw new IllegalArgumentException("No icon resource found for page at position: "
                    + pos);
        }

        int colorResId = resources.getIdentifier(
                "miniapp_container_upsell_slide_" + pos,
                "color", packageName);

        if (colorResId == 0) {
            throw new IllegalArgumentException("No color resource found for page at position: "
                    + pos);
        }

        return new MiniappContainerUpsellPage(titleResId, messageResId, iconResId, colorResId);
    }
}
