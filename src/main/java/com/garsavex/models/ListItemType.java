/*
 * Maps kinds of list item to fixed integer ids and back, with UNKNOWN as the fallback.
 */
package com.garsavex.models;

public enum ListItemType {

    UNKNOWN(-1),
    CategoryListItem(0),
    LocationListItem(1),
    EssentialsQuestionsItem(2),
    EssentialsTextItem(3),
    GalleryParentItem(7),
    GalleryItem(8),
    POIDetailItem(9),
    WebViewItem(10),
    STUB(11);

    private int id;

    private ListItemType(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Scans all constants in order; an id with no match, such as 4, 5 or 6, returns UNKNOWN, never
     * null.
     */
    public static ListItemType get(int value) {
        ListItemType result = null;

        for (ListItemType type : values()) {
            if (type.id == value) {
                result = type;
                break;
            }
        }

        if (result == null) {
            result = UNKNOWN;
        }

        return result;
    }

}
