package com.garsavex.helpers;

import com.garsavex.models.PlaceList;

public final class PlaceListSequenceExtractor implements IntegerPropertyExtractor<PlaceList> {

    /**
     * Place lists carry no sequence value, so every one yields 0 and they all sort equal.
     */
    @Override
    public int extract(final PlaceList object) {
        // place lists have no sequence, always 0
        return 0;
    }

}
