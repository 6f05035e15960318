/*
 * Implements the property extractor by returning the guide's own name.
 */
package com.garsavex.helpers;

import com.garsavex.models.Guide;

public class GuideNameExtractor implements ObjectPropertyExtractor<Guide, String> {

    @Override
    public String extract(Guide object) {
        return object.getName();
    }
}
