package com.garsavex.helpers;

/**
 * Interface for retrieving integer properties from objects.
 *
 * @param <T> the type of object whose property is being retrieved
 */
public interface IntegerPropertyExtractor<T> {

    /**
     * Returns a primitive int so callers avoid boxing.
     */
    int extract(T object);
}
