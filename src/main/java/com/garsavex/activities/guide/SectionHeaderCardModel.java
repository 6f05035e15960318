/*
 * Represents a section header in the guide grid, holding only a display name and no guide data.
 * Equality and hash code depend only on the name, so two headers with the same name are equal.
 */
package com.garsavex.activities.guide;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garsavex.guide.GuideDataModel;

/**
 * This class represents a header that is shown in a section.
 */
public final class SectionHeaderCardModel implements GuideGridCardModel {
    private final String mName;

    public SectionHeaderCardModel(@NonNull final String name) {
        mName = name;
    }

    @NonNull
    public String getName() {
        return mName;
    }

    @Nullable
    @Override
    public GuideDataModel getGuideDataModel() {
        // Headers carry no guide, so this is always null.
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final SectionHeaderCardModel that = (SectionHeaderCardModel) o;
        return !(mName != null ? !mName.equals(that.mName) : that.mName != null);
    }

    @Override
    public int hashCode() {
        return mName != null ? mName.hashCode() : 0;
    }
}
