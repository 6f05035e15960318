package com.garsavex.helpers;

/**
 * Interface for retrieving properties from objects.
 *
 * @param <S> the type of source object
 * @param <T> the type of object retrieved
 */
public interface ObjectPropertyExtractor<S, T> {

    /**
     * Implementations define how null input is handled.
     */
    T extract(S object);
}
