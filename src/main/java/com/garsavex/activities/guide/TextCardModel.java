/*
 * Plain-text card that can appear in package, restored-purchase, place-list and place-list-item
 * grids, since it implements each of their card interfaces. It carries no package data. Equality
 * and hash code depend only on the text, so two cards with the same text are equal.
 */
package com.garsavex.activities.guide;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garsavex.activities.tripplanner.PlaceListGridCardModel;
import com.garsavex.activities.tripplanner.PlaceListItemGridCardModel;
import com.garsavex.guide.PackageDataModel;

public class TextCardModel implements PackageGridCardModel,
        RestoredPurchaseCardModel,
        PlaceListGridCardModel,
        PlaceListItemGridCardModel {
    private final String mText;

    public TextCardModel(@NonNull final String text) {
        mText = text;
    }

    @NonNull
    public String getText() {
        return mText;
    }

    @Nullable
    @Override
    public PackageDataModel getPackageDataModel() {
        // Text cards have no package behind them, so this is always null.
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

        final TextCardModel that = (TextCardModel) o;
        return !(mText != null ? !mText.equals(that.mText) : that.mText != null);
    }

    @Override
    public int hashCode() {
        return mText != null ? mText.hashCode() : 0;
    }
}
