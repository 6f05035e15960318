/*
 * Wraps a PackageDataModel as a package grid card. Equality and hash code depend only on the
 * wrapped model, so two cards holding equal package models are equal.
 */
package com.garsavex.activities.guide;

import com.garsavex.guide.PackageDataModel;

public class PackageCardModel implements PackageGridCardModel {

    private final PackageDataModel mPackageDataModel;

    public PackageCardModel(PackageDataModel packageDataModel) {
        mPackageDataModel = packageDataModel;
    }

    @Override
    public PackageDataModel getPackageDataModel() {
        return mPackageDataModel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PackageCardModel that = (PackageCardModel) o;

        // A null model equals only another card whose model is also null; hashCode returns 0 for
        // that case, which keeps the two methods consistent.
        return mPackageDataModel != null ? mPackageDataModel.equals(that.mPackageDataModel) : that.mPackageDataModel == null;
    }

    @Override
    public int hashCode() {
        return mPackageDataModel != null ? mPackageDataModel.hashCode() : 0;
    }
}
