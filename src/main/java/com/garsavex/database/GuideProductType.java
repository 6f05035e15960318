package com.garsavex.database;

import com.garsavex.helpers.StringUtils;

import java.util.Locale;

/**
 * Product tiers keyed by a fixed numeric id. The ids must stay unique, because valueOf returns the
 * first match.
 */
public enum GuideProductType {
    PREMIUM(1), BASIC(2);

    private int mId;

    /**
     * Returns the {@link GuideProductType} for the given ID
     * @param id product type ID
     * @return Found product type
     * @throws IllegalArgumentException if a product type with the given ID does not exist
     */
    public static GuideProductType valueOf(int id) {
        // The search is linear over the values, which is fine for two entries.
        GuideProductType[] types = GuideProductType.values();
        for (GuideProductType type : types) {
            if (type.mId == id) return type;
        }

        throw new IllegalArgumentException("Unknown product type with id: " + id);
    }

    GuideProductType(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    @Override
    public String toString() {
        // Gives display text, e.g. PREMIUM becomes "Premium". Underscores become spaces, so a name
        // like A_B would read "A b".
        return StringUtils.capitalize(name().toLowerCase(Locale.US)).replace("_", " ");
    }

}
