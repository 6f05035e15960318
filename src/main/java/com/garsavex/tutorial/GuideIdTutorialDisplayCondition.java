/*
 * A per-guide display condition with the fixed key GUIDE_ID and the guide id as its value, capping
 * how often a tutorial shows for one guide. Equality and hashing depend only on the value, so two
 * conditions for the same guide are equal even if their limits differ.
 */
package com.garsavex.tutorial;

public final class GuideIdTutorialDisplayCondition implements TutorialDisplayCondition {

    private static final String KEY = "GUIDE_ID";

    private int mMaxDisplayCountPerGuide;
    private String mValue;

    public GuideIdTutorialDisplayCondition(int guideId, int maxDisplayCountPerGuide) {
        // Stored as a decimal string, for example 42 becomes "42", which the shared-preferences
        // tracker puts into the preference key.
        mValue = String.valueOf(guideId);
        mMaxDisplayCountPerGuide = maxDisplayCountPerGuide;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public String getValue() {
        return mValue;
    }

    @Override
    public int getMaxDisplayCount() {
        return mMaxDisplayCountPerGuide;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof GuideIdTutorialDisplayCondition
                && ((GuideIdTutorialDisplayCondition) o).mValue.equals(mValue);
    }

    @Override
    public int hashCode() {
        // Mixing in the constant KEY keeps hashCode consistent with equals, which compares only
        // mValue.
        int result = mValue.hashCode();
        result = result * 31 + KEY.hashCode();
        return result;
    }
}
