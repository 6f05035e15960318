/*
 * Wraps one package data model as a guide grid card that has no guide data model. It compares and
 * hashes by the wrapped package model alone, so cards for equal packages are equal.
 */
package com.garsavex.activities.guide;

import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.PackageDataModel;

public class PackageNotificationCardModel implements GuideGridCardModel {

    private final PackageDataModel mPackageDataModel;

    public PackageNotificationCardModel(PackageDataModel packageDataModel) {
        mPackageDataModel = packageDataModel;
    }

    @Override
    public GuideDataModel getGuideDataModel() {
        // Always null: this card carries package data, reached through getPackageDataModel.
        return null;
    }

    public PackageDataModel getPackageDataModel() {
        return mPackageDataModel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PackageNotificationCardModel that = (PackageNotificationCardModel) o;

        // Null-safe: two cards that both wrap null are equal.
        if (mPackageDataModel != null ? !mPackageDataModel.equals(that.mPackageDataModel) : that.mPackageDataModel != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return mPackageDataModel != null ? mPackageDataModel.hashCode() : 0;
    }
}
