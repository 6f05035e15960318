/*
 * Single-method test that filtering code uses to accept or reject one candidate.
 */
package com.garsavex.helpers.filtering;

public interface Predicate<T> {
    boolean apply(T candidate);
}
