package com.garsavex.helpers;

/**
 * Holds object of any type.
 *
 * @param <T> type of object held by instance of this holder
 */
public class Holder<T> {

    /**
     * Null until set is called; set can be called any number of times.
     */
    private T mHeld;


    public void set(T held) {
        mHeld = held;
    }

    public T get() {
        return mHeld;
    }
}
