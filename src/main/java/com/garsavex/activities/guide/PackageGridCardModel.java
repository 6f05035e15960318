package com.garsavex.activities.guide;

import com.garsavex.guide.PackageDataModel;

/**
 * A card model in the package grid that provides its package data.
 */
public interface PackageGridCardModel {
    /**
     * Package data this card shows; may be null.
     */
    PackageDataModel getPackageDataModel();
}
