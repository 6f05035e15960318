/*
 * Holds app-wide color settings read from resources, plus static helpers that derive colors. Until
 * initialize runs, the instance getters return false and zero, and the override set is null. Most
 * helpers go through HSV: they change value, saturation or hue and convert back to an opaque
 * color. ColorSet derives a dark and an accent variant from one primary color. The singleton is
 * built lazily through a holder class.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;

import com.garsavex.R;
import com.garsavex.models.ServerSideChapter;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public final class ColorManager {

    public static final float ALPHA_SEMI_TRANSPARENT = 0.5f;
    public static final float ALPHA_NEAR_TRANSPARENT = 0.2f;
    public static final float ALPHA_NEAR_OPAQUE = 0.8f;
    public static final float ALPHA_GUIDE_COVER_SCRIM = 0.5f;
    public static final float ALPHA_GRID_ITEM_IMAGE_BACKGROUND = 0.75f;

    public static final float ALPHA_NAVIGATION = 0.65f;
    /**
     * Computed when the class loads: round(255 × 0.5) = 128 gives half-transparent black,
     * 0x80000000.
     */
    public static final int GUIDE_COVER_SCRIM_COLOR = ColorManager.getWithAlpha(Color.BLACK, ColorManager.ALPHA_GUIDE_COVER_SCRIM);

    /**
     * One Random shared by every static helper that randomizes.
     */
    private static final Random COLOR_GENERATOR = new Random();

    /**
     * The dark variant of a color keeps 65% of its HSV value (brightness).
     */
    public static final float VALUE_MULTIPLIER_SYSTEM_UI = 0.65f;

    private static final float SATURATION_ANCHOR = 0.85f;
    private static final float VALUE_ANCHOR = 0.6f;

    /**
     * The accent is rotated this many degrees around the hue wheel: hue 300 becomes (300 + 137.5)
     * % 360 = 77.5.
     */
    private static final float HUE_GOLDEN_RATIO_DISTANCE = 137.5f;

    private int mSscForegroundDefaultColor;
    private int mSscTextDefaultColor;
    private int mSscTourForegroundDefaultColor;
    private int mSscTourTextDefaultColor;

    /**
     * View ids whose chapters lose dynamic colors when they match either the chapter's current or
     * its parent view id.
     */
    private Set<Integer> mChildChapterDynamicColorOverride;

    private boolean mDynamicColorsEnabled;

    private boolean mUseSscParentChapterColor;

    private boolean mForceSingleColorTourCards;

    private ColorManager() {
    }

    /**
     * The holder class loads, and builds the instance, only on the first call.
     */
    public static ColorManager getInstance() {
        return ColorManager.LazyHolder.INSTANCE;
    }

    public static class ColorSet {

        private int mPrimary;
        private int mPrimaryDark;
        private int mAccent;

        /**
         * Dark and accent colors are derived once, here, from the primary color.
         */
        public ColorSet(int primary) {
            mPrimary = primary;
            mPrimaryDark = getDark(mPrimary);
            mAccent = ColorManager.getAccent(mPrimary);
        }

        public int getPrimary() {
            return mPrimary;
        }

        public int getPrimaryDark() {
            return mPrimaryDark;
        }

        public int getAccent() {
            return mAccent;
        }

    }

    /**
     * Reads every setting from resources; it must run before the instance getters are used.
     */
    public void initialize(Context applicationContext) {
        mDynamicColorsEnabled = applicationContext.getResources().getBoolean(R.bool.enable_dynamic_colors);
        mUseSscParentChapterColor = applicationContext.getResources().getBoolean(R.bool.ssc_use_parent_chapter_color_for_children);
        mForceSingleColorTourCards = applicationContext.getResources().getBoolean(R.bool.ssc_force_single_color_tour_cards);
        mSscForegroundDefaultColor =  ContextCompat.getColor(applicationContext, R.color.ssc_card_foreground_default);
        mSscTextDefaultColor = ContextCompat.getColor(applicationContext, R.color.ssc_card_text_default);
        mSscTourForegroundDefaultColor = ContextCompat.getColor(applicationContext, R.color.ssc_card_tour_foreground);
        mSscTourTextDefaultColor = ContextCompat.getColor(applicationContext, R.color.ssc_card_tour_text);
        mChildChapterDynamicColorOverride = new HashSet<>(CollectionHelper.intArrayToList(applicationContext.getResources().getIntArray(R.array.child_chapter_dynamic_color_override)));
    }

    public boolean areDynamicColorsEnabled() {
        return mDynamicColorsEnabled;
    }

    public boolean areDynamicColorsEnabled(ServerSideChapter chapter) {
        // A null chapter follows only the global flag; otherwise a match of its current or parent
        // view id in the override set turns dynamic colors off for it.
        return areDynamicColorsEnabled() && (chapter == null || (!mChildChapterDynamicColorOverride.contains(chapter.getCurrentViewId()) && !mChildChapterDynamicColorOverride.contains(chapter.getParentViewId())));
    }

    public boolean useSscParentChapterColor() {
        return mUseSscParentChapterColor;
    }

    public boolean forceSingleColorTourCards() {
        return mForceSingleColorTourCards;
    }

    public int getSscForegroundDefaultColor() {
        return mSscForegroundDefaultColor;
    }

    public int getSscTextDefaultColor() {
        return mSscTextDefaultColor;
    }

    public int getSscTourForegroundDefaultColor() {
        return mSscTourForegroundDefaultColor;
    }

    public int getSscTourTextDefaultColor() {
        return mSscTourTextDefaultColor;
    }

    public static int variateHsvColorValue(@ColorInt int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Variation amount from -0.25f to +0.25f
        hsv[2] *= 1f + (COLOR_GENERATOR.nextInt(3) - 1) * COLOR_GENERATOR.nextFloat() * 0.25f;
        return Color.HSVToColor(hsv);
    }

    /**
     * Keeps only the hue: saturation is set to 0.85 and value to 0.6, so every input of one hue
     * gives the same color; grays have hue 0 and turn reddish.
     */
    public static int getNormalizedReadableColor(@ColorInt int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] = SATURATION_ANCHOR;
        hsv[2] = VALUE_ANCHOR;
        return Color.HSVToColor(hsv);
    }

    public static int randomColor() {
        // Yields 0 to 0xFFFFFF with a zero alpha byte, so the raw value is transparent as ARGB;
        // the normalized variant returns it opaque through HSVToColor.
        return (int) (COLOR_GENERATOR.nextDouble() * 0x1000000);
    }

    public static int randomNormalizedReadableColor() {
        return getNormalizedReadableColor(randomColor());
    }

    public static int getWithAlpha(@ColorInt int color, float alpha) {
        // The input's own alpha is discarded: alpha 0.2 gives round(51.0) = 51 over the same red,
        // green and blue.
        return Color.argb(Math.round(255f * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int getWithValue(@ColorInt int color, float valueMultiplier) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // A value of 0.8 times the 0.65 multiplier gives 0.52.
        hsv[2] *= valueMultiplier;
        return Color.HSVToColor(hsv);
    }

    @ColorInt
    public static int getComplement(@ColorInt int color) {
        // XOR flips the red, green and blue bits set in the mask and leaves alpha as it is: white
        // 0xFFFFFF becomes 0x545454.
        return color ^ 0xABABAB;
    }

    public static int getAccent(@ColorInt int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[0] = (hsv[0] + HUE_GOLDEN_RATIO_DISTANCE) % 360f;
        // Saturation 1 and value 0.7 are fixed, so only the hue of the input matters.
        hsv[1] = 1f;
        hsv[2] = 0.7f;
        return Color.HSVToColor(hsv);
    }

    public static int getDark(@ColorInt int color) {
        return getWithValue(color, VALUE_MULTIPLIER_SYSTEM_UI);
    }

    @ColorInt
    public static int mix(@ColorInt int color1, @ColorInt int color2) {
        // Channel averages truncate: red 255 and 0 give 127. Alpha is forced to opaque whatever
        // the input alphas are.
        return Color.argb(255,
                                 (Color.red(color1) + Color.red(color2)) / 2,
                                 (Color.green(color1) + Color.green(color2)) / 2,
                                 (Color.blue(color1) + Color.blue(color2)) / 2);
    }

    /**
     * Builds a new ColorSet on each call; nothing is cached.
     */
    public static ColorManager.ColorSet getColorSet(@ColorInt int primary) {
        return new ColorSet(primary);
    }

    private static final class LazyHolder {

        private static final ColorManager INSTANCE = new ColorManager();

    }

}
