/*
 * Lists the entries the navigation drawer can show and maps each to its title string and icon
 * drawable. Declaration order is the row order when no override array is configured. Constant
 * names must match the override array entries exactly, because those entries are resolved with
 * valueOf.
 */
package com.garsavex.activities.fragments.navigation;

import com.garsavex.R;

public enum NavigationItem {
    LOGIN,
    RESTORE_PURCHASES,
    SETTINGS,
    HELP,
    ABOUT_US,
    GARSAVEX_BLOG,
    FEEDBACK,
    RATE_THE_APP,
    FOR_BUSINESSES,
    DEVELOPER_OPTIONS;

    public int getTitleResId() {
        // Every constant has its own case, so the default branch applies only to a constant added
        // without one.
        switch (this) {
            case LOGIN:
                return R.string.login;
            case RESTORE_PURCHASES:
                return R.string.common_restore_purchases;
            case RATE_THE_APP:
                return R.string.app_prompt_dialog_general_rate_title;
            case SETTINGS:
                return R.string.nav_drawer_settings;
            case HELP:
                return R.string.common_help;
            case FEEDBACK:
                return R.string.nav_drawer_feedback;
            case ABOUT_US:
                return R.string.about_dialog_title;
            case GARSAVEX_BLOG:
                return R.string.navigation_item_garsavex_blog;
            case FOR_BUSINESSES:
                return R.string.navigation_item_for_businesses;
            case DEVELOPER_OPTIONS:
                return R.string.nav_drawer_developer_options;
            default:
                return R.string.empty;
        }
    }

    /**
     * Mirrors getTitleResId: each constant maps to its own drawable, with the same default rule.
     */
    public int getIconResId() {
        switch (this) {
            case LOGIN:
                return R.drawable.ic_account_circle_grey600_24dp;
            case RESTORE_PURCHASES:
                return R.drawable.ic_shopping_cart_grey600_24dp;
            case RATE_THE_APP:
                return R.drawable.ic_stars_grey600_24dp;
            case SETTINGS:
                return R.drawable.ic_settings_grey600_24dp;
            case HELP:
                return R.drawable.ic_help_grey600_24dp;
            case FEEDBACK:
                return R.drawable.ic_loyalty_grey600_24dp;
            case ABOUT_US:
                return R.drawable.ic_info_grey600_24dp;
            case GARSAVEX_BLOG:
                return R.drawable.ic_web_grey600_24dp;
            case FOR_BUSINESSES:
                return R.drawable.ic_business_grey600_24dp;
            case DEVELOPER_OPTIONS:
                return R.drawable.ic_developer_mode_grey600_24dp;
            default:
                return R.drawable.empty;
        }
    }
}
