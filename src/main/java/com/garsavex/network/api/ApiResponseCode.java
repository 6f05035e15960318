/*
 * Numeric err_code values the API can return. OK matches the 0 that APIResponse treats as success.
 * 1 is a generic server error, and the values from 1001 up name specific account, purchase and
 * sync failures.
 */
package com.garsavex.network.api;

public final class ApiResponseCode {
    public static final int OK = 0;
    public static final int SERVER_ERROR = 1;
    public static final int SESSION_EXPIRED = 1001;
    public static final int USERNAME_ALREADY_TAKEN = 1002;
    public static final int INVALID_USERNAME = 1003;
    public static final int INVALID_PASSWORD = 1004;
    public static final int INVALID_CREDENTIALS = 1005;
    public static final int EMAIL_NOT_CONFIRMED = 1006;
    public static final int NO_EMAIL = 1007;
    public static final int SIGNUP_NOT_COMPLETED = 1008;
    public static final int TOO_MANY_LINKED_DEVICES = 1009;
    public static final int INVALID_EMAIL = 1010;
    public static final int EMAIL_ALREADY_REGISTERED = 1011;
    public static final int INVALID_VERIFICATION_CODE = 1012;
    public static final int INCORRECT_OLD_PASSWORD = 1013;
    public static final int INVALID_PRODUCT_PARAMETERS = 1014;
    public static final int INVALID_HMAC = 1015;
    public static final int INVALID_MOBILE_SALE_ID = 1016;
    public static final int MOBILE_SALE_ENTRY_NOT_CREATED = 1017;
    /**
     * New codes must not reuse an existing number.
     */
    public static final int TRIP_SYNC_FAILED = 1018;
    // add any future error codes here ...
    
    private ApiResponseCode() {
        // Throwing here also blocks creation through reflection, so the class serves only as a
        // holder for constants.
        throw new IllegalAccessError("This class must not be instantiated!");
    }
}
