/*
 * Custom permission names as string constants, in a nested class referenced as
 * Manifest.permission.
 */
package com.garsavex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.garsavex.permission.C2D_MESSAGE";
        public static final String GUIDE_DOWNLOAD_INFORMATION = "com.garsavex.permission.GUIDE_DOWNLOAD_INFORMATION";
    }
}
