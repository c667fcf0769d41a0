/*
 * Holds one permission name string in a nested permission class.
 */
package com.sybevo.android.greendroid;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "de.priririo.rimondo.permission.C2D_MESSAGE";
    }
}
