/*
 * A feedback form entry of type PHOTOS that records whether the POI's cover photo is marked
 * incorrect and mirrors that flag in its string value.
 */
package com.garsavex.activities.placedetail;

import com.garsavex.R;

/**
 * Represents a form entry that provides information about the photos of a POI.
 */
public class PhotosItem extends PoiFeedbackItem {

    private boolean coverPhotoIncorrect;

    PhotosItem(PoiFeedbackItemType type, String name, int iconResId, String originalValue, int contentSourceId) {
        super(type, name, iconResId, originalValue, contentSourceId);
    }

    public PhotosItem() {
        super(PoiFeedbackItemType.PHOTOS, "", R.drawable.ic_photo_black_24dp, "0", 0);
    }

    /**
     * Keeps the flag and the inherited value in step as "1" or "0"; the no-arg constructor starts
     * at "0", matching false.
     */
    public void setCoverPhotoIncorrect(boolean incorrect) {
        this.coverPhotoIncorrect = incorrect;
        setValue(incorrect ? "1" : "0");
    }

    public boolean isCoverPhotoIncorrect() {
        return coverPhotoIncorrect;
    }


}
