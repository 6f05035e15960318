/*
 * Supplies each FacilityListItem's stored distance, in meters or 0 when none was calculated,
 * through DoublePropertyExtractor.
 */
package com.garsavex.activities.nearmenow;

import com.garsavex.helpers.DoublePropertyExtractor;

final class FacilityListItemDistanceExtractor implements DoublePropertyExtractor<FacilityListItem> {

    @Override
    public double extract(FacilityListItem object) {
        return object.getDistance();
    }
}
