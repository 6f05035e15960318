/*
 * Two warning kinds: plain constants without fields or methods.
 */
package com.garsavex.helpers;

public enum Warning {
    NEAR_ME_NOW_NO_LOCATION,
    NEAR_ME_NOW_TOO_FAR;

}
