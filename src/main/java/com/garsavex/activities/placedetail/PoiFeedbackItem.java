/*
 * Serializable model of one editable field in place feedback. It keeps the value as first loaded
 * next to the current value so edits can be detected.
 */
package com.garsavex.activities.placedetail;

import java.io.Serializable;

public class PoiFeedbackItem implements Serializable {
    public final PoiFeedbackItemType itemType;
    public final String originalValue;
    public final int contentSourceId;
    /**
     * These two fields have package-private access only.
     */
    final int iconResId;
    final String name;
    private String value;

    PoiFeedbackItem(PoiFeedbackItemType itemType, String name, int iconResId, String value, int contentSourceId) {
        this.iconResId = iconResId;
        this.itemType = itemType;
        this.name = name;
        // Both values are normalised the same way: "  Cafe " becomes "Cafe", and null becomes "".
        this.originalValue = value != null ? value.trim() : "";
        this.value = this.originalValue;
        this.contentSourceId = contentSourceId;
    }

    public boolean isChanged() {
        // Trimming makes whitespace-only edits no change: setting " Cafe" over an original "Cafe"
        // leaves isChanged false.
        return !originalValue.equals(value);
    }

    public boolean isChangedToEmpty() {
        // True only when a non-empty original was cleared. An originally empty field that stays
        // empty is false.
        return !originalValue.isEmpty() && value.isEmpty();
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value != null ? value.trim() : "";
    }

    public boolean isEmpty() {
        return value.isEmpty();
    }

    public boolean isOriginallyEmpty() {
        return originalValue.isEmpty();
    }
}
