/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package com.welmevan.fap;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.welmevan.fap.permission.C2D_MESSAGE";
    }
}
