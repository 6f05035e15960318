/*
 * Boxes int arrays into collections; the set variant is built from the list variant.
 */
package com.garsavex.helpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Conversions from primitive arrays to collections.
 */
public final class CollectionHelper {

    private CollectionHelper() {
    }

    public static List<Integer> intArrayToList(int[] values) {
        final List<Integer> list = new ArrayList<>(values.length);
        for (int value : values) {
            list.add(value);
        }
        return list;
    }

    /**
     * Duplicates collapse and order is not kept, e.g. {3, 1, 3} gives a set of 1 and 3. A null
     * array throws NullPointerException.
     */
    public static Set<Integer> intArrayToSet(int[] values) {
        return new HashSet<>(intArrayToList(values));
    }
}
