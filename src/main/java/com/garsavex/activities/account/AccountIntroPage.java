/*
 * An immutable set of four resource ids (title string, message string, icon drawable and color)
 * for one account intro slide. The ids are found by name from a position number and are never
 * hard-coded.
 */
package com.garsavex.activities.account;

import android.content.Context;
import android.content.res.Resources;

public final class AccountIntroPage {

    private final int mTitleResId;
    private final int mMessageResId;
    private final int mIconResId;
    private final int mColorResId;

    /**
     * Private, so every instance comes from newInstance with all four ids already checked to be
     * non-zero.
     */
    private AccountIntroPage(int titleResId, int messageResId, int iconResId, int colorResId) {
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
     * Builds each resource name by appending the position. For example, position 2 looks up string
     * "account_intro_slide_title_2", string "account_intro_slide_message_2", drawable
     * "ic_account_intro_slide_2" and color "account_intro_slide_2" in the app's own package.
     */
    public static AccountIntroPage newInstance(int position, Context ctx)
            throws IllegalArgumentException {
        Resources res = ctx.getResources();
        String pkgName = ctx.getPackageName();
        int titleResId = res.getIdentifier("account_intro_slide_title_" + position,
                "string", pkgName);
        // getIdentifier returns 0 when no resource has that name, so any missing resource makes
        // the position invalid and throws before the remaining lookups run.
        if (titleResId == 0) {
            throw new IllegalArgumentException("No title resource found for page at position: " + position);
        }

        int messageResId = res.getIdentifier("account_intro_slide_message_" + position,
                "string", pkgName);
        if (messageResId == 0) {
            throw new IllegalArgumentException("No message resource found for page at position: " + position);
        }

        int iconResId = res.getIdentifier("ic_account_intro_slide_" + position,
                "drawable", pkgName);
        if (iconResId == 0) {
            throw new IllegalArgumentException("No icon resource found for page at position: " + position);
        }

        int colorResId = res.getIdentifier("account_intro_slide_" + position,
                "color", pkgName);
        if (colorResId == 0) {
            throw new IllegalArgumentException("No color resource found for page at position: " + position);
        }

        return new AccountIntroPage(titleResId, messageResId, iconResId, colorResId);
    }
}
