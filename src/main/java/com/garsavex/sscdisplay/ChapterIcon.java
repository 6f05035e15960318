/*
 * Holds integer codes for the icons of must-know chapters, numbered one after another from 101 to
 * 110. The class is final and declares only these constants, so it serves as a namespace and is
 * never needed as an object.
 */
package com.garsavex.sscdisplay;

public final class ChapterIcon {

    // resources for regular must-know chapters (like "background", "getting there", etc...)  start with 100

    public static final int CHAPTER_ICON_MUST_KNOW_BACKGROUND = 101;
    public static final int CHAPTER_ICON_MUST_KNOW_CLIMATE_AND_TERRAIN = 102;
    public static final int CHAPTER_ICON_MUST_KNOW_CONTACT = 103;
    public static final int CHAPTER_ICON_MUST_KNOW_CULTURE = 104;
    public static final int CHAPTER_ICON_MUST_KNOW_GETTING_AROUND = 105;
    public static final int CHAPTER_ICON_MUST_KNOW_GETTING_THERE = 106;
    public static final int CHAPTER_ICON_MUST_KNOW_PLANNING_YOUR_TRIP = 107;
    public static final int CHAPTER_ICON_MUST_KNOW_PRACTICAL_TIPS = 108;
    public static final int CHAPTER_ICON_MUST_KNOW_DO_NOT_DO = 109;
    /**
     * Highest code in the must-know block.
     */
    public static final int CHAPTER_ICON_MUST_KNOW_TAGS = 110;
}
