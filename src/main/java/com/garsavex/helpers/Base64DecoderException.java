package com.garsavex.helpers;

/**
 * Thrown by {@link Base64#decode(String)} for input that is not valid Base64.
 */
public class Base64DecoderException extends Exception {

    private static final long serialVersionUID = -2283470981392826716L;

    /**
     * Checked, so callers of decode must handle bad input; the cause is kept.
     */
    public Base64DecoderException(String message, Throwable cause) {
        super(message, cause);
    }
}
