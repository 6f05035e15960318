/*
 * Holds a VerifyCodeResponse passed in at construction and returns it unchanged through its
 * getter.
 */
package com.garsavex.account;

import com.garsavex.network.api.VerifyCodeResponse;

public final class VerifyCodeSuccessfulEvent {

    private VerifyCodeResponse mResponse;

    public VerifyCodeSuccessfulEvent(VerifyCodeResponse response) {
        mResponse = response;
    }

    public VerifyCodeResponse getResponse() {
        return mResponse;
    }
}
