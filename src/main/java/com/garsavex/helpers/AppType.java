/*
 * Enumerates three app kinds, with no fields or methods of their own.
 */
package com.garsavex.helpers;

public enum AppType {
    OTHER,
    CONTAINER,
    MINI
}
