/*
 * Lets a place detail page ask whether its title may be edited and report the edited title.
 */
package com.garsavex.activities.placedetail;

public interface PlaceDetailTitleEditListener {
    boolean canEditTitle();
    void onTitleEditCompleted(String newTitle);
}
