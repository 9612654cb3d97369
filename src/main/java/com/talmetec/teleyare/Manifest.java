/*
 * Exposes the app's C2D_MESSAGE permission name as a constant for code that checks or requests it.
 */
package com.talmetec.teleyare;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.talmetec.teleyare.permission.C2D_MESSAGE";
    }
}
