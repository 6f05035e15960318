/*
 * Callback that reads one true-or-false property from an item of type T.
 */
package com.garsavex.helpers;

public interface BooleanPropertyExtractor<T> {

    boolean extract(T item);
}
