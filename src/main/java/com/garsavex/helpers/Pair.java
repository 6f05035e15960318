package com.garsavex.helpers;

import java.io.Serializable;

/**
 * A generic pair of objects. Immutable.
 */
public class Pair<S, T> implements Serializable {

    /**
     * The first object.
     */
    private final S mFirst;

    /**
     * The second object.
     */
    private final T mSecond;

    /**
     * A constructor.
     *
     * @param first The first object.
     * @param second The second object.
     */
    public Pair(final S first, final T second) {
        super();

        mFirst = first;
        mSecond = second;
    }

    /**
     * Returns the first object.
     *
     * @return The first object.
     */
    public S getFirst() {
        return mFirst;
    }

    /**
     * Returns the second object.
     *
     * @return The second object.
     */
    public T getSecond() {
        return mSecond;
    }

    /**
     * Two pairs are equal only if they have the same concrete class and both elements are equal,
     * with null equal to null.
     */
    @Override
    public boolean equals(final Object o) {
        boolean result = true;
        if (this == o) {
            result = true;
        }
        else if (o == null || getClass() != o.getClass()) {
            result = false;
        }
        else {
            final Pair<?, ?> pair = (Pair<?, ?>) o;
            result = (mFirst != null ? mFirst.equals(pair.mFirst) : pair.mFirst == null) &&
                    (mSecond != null ? mSecond.equals(pair.mSecond) : pair.mSecond == null);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Null elements hash as 0; for example Pair(null, null) hashes to 31 * 0 + 0 = 0.
        int result = mFirst != null ? mFirst.hashCode() : 0;
        result = 31 * result + (mSecond != null ? mSecond.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Pair{" +
                "mFirst=" + mFirst +
                ", mSecond=" + mSecond +
                '}';
    }
}
