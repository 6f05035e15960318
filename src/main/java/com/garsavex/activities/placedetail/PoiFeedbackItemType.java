/*
 * Kinds of place field a feedback item can describe.
 */
package com.garsavex.activities.placedetail;

public enum PoiFeedbackItemType {
    CLOSED_STATUS,
    TITLE,
    PHOTOS,
    FACT,
    COORDINATES,
    ADDITIONAL_NOTES
}
