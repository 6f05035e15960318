package com.garsavex.billing.googleplayv3;

/**
 * Thrown by the synchronous {@link IabHelper} operations with the message of the failed
 * {@link IabResult}.
 */
public class IabException extends Exception {

    private static final long serialVersionUID = 3601542203816279143L;

    public IabException(IabResult result) {
        // The message reads e.g. "IabResult: Billing service unavailable on device. (response 3)".
        super(result.toString());
    }
}
