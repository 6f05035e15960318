/*
 * Assembles Tutorial instances through chained setters, starting either from a bare id or from a
 * copy of an existing tutorial. build wraps the current values in a private SimpleTutorial. Fields
 * that are never set keep Java defaults: 0 for the resources and the total limit, and false for
 * tap-anywhere. With the shared-preferences tracker, a total limit of 0 means shouldDisplay
 * returns false before any display.
 */
package com.garsavex.tutorial;

import java.util.ArrayList;
import java.util.List;

public final class TutorialBuilder {

    private String mId;
    private int mMessageResId;
    private int mDismissButtonLabelResId;
    private int mTotalMaxDisplayCount;
    private boolean mDismissOnTapAnywhere;
    private List<TutorialDisplayCondition> mDisplayConditions;

    private TutorialBuilder(String id) {
        mId = id;
        // Starts with an empty list, so a tutorial built with no conditions reports an empty list
        // rather than null.
        mDisplayConditions = new ArrayList<>();
    }

    /**
     * Copies every field; the conditions are added to this builder's own list, so later
     * addDisplayCondition calls leave the source tutorial's list unchanged.
     */
    private TutorialBuilder(Tutorial tutorial) {
        this(tutorial.getId());
        mMessageResId = tutorial.getMessageResId();
        mDismissButtonLabelResId = tutorial.getDismissButtonLabelResId();
        mTotalMaxDisplayCount = tutorial.getTotalMaxDisplayCount();
        mDismissOnTapAnywhere = tutorial.isDismissOnTapAnywhere();
        mDisplayConditions.addAll(tutorial.getDisplayConditions());
    }

    public TutorialBuilder setMessageResId(int messageResId) {
        mMessageResId = messageResId;
        return this;
    }

    public TutorialBuilder setDismissButtonLabelResId(int dismissButtonLabelResId) {
        mDismissButtonLabelResId = dismissButtonLabelResId;
        return this;
    }

    public TutorialBuilder setTotalMaxDisplayCount(int maxDisplayCount) {
        mTotalMaxDisplayCount = maxDisplayCount;
        return this;
    }

    public TutorialBuilder setDismissOnTapAnywhere(boolean dismissOnTapAnywhere) {
        mDismissOnTapAnywhere = dismissOnTapAnywhere;
        return this;
    }

    /**
     * Conditions are appended in call order, and duplicates are kept.
     */
    public TutorialBuilder addDisplayCondition(TutorialDisplayCondition modifier) {
        mDisplayConditions.add(modifier);
        return this;
    }

    /**
     * The builder's list is passed as is, not copied, so the built tutorial and the builder share
     * the same conditions.
     */
    public Tutorial build() {
        return new SimpleTutorial(mId, mMessageResId, mDismissButtonLabelResId,
                mTotalMaxDisplayCount, mDismissOnTapAnywhere, mDisplayConditions);
    }

    /**
     * Use this to derive a variant of an existing tutorial, for example with a different limit.
     */
    public static TutorialBuilder with(Tutorial tutorial) {
        return new TutorialBuilder(tutorial);
    }

    public static TutorialBuilder with(String id) {
        return new TutorialBuilder(id);
    }

    /**
     * The scalar fields are final once built; getDisplayConditions returns the list it was given.
     */
    private static class SimpleTutorial implements Tutorial {

        private final String mId;
        private final int mMessageResId;
        private final int mDismissButtonLabelResId;
        private final int mTotalMaxDisplayCount;
        private final boolean mShouldDismissOnTapAnywhere;
        private final List<TutorialDisplayCondition> mDisplayConditions;

        public SimpleTutorial(String id, int messageResId, int dismissButtonLabelResId, int totalMaxDisplayCount,
                              boolean shouldDismissOnTapAnywhere, List<TutorialDisplayCondition> displayConditions) {
            mId = id;
            mMessageResId = messageResId;
            mDismissButtonLabelResId = dismissButtonLabelResId;
            mTotalMaxDisplayCount = totalMaxDisplayCount;
            mShouldDismissOnTapAnywhere = shouldDismissOnTapAnywhere;
            mDisplayConditions = displayConditions;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public int getMessageResId() {
            return mMessageResId;
        }

        @Override
        public int getDismissButtonLabelResId() {
            return mDismissButtonLabelResId;
        }

        @Override
        public int getTotalMaxDisplayCount() {
            return mTotalMaxDisplayCount;
        }

        @Override
        public boolean isDismissOnTapAnywhere() {
            return mShouldDismissOnTapAnywhere;
        }

        @Override
        public List<TutorialDisplayCondition> getDisplayConditions() {
            return mDisplayConditions;
        }
    }
}
