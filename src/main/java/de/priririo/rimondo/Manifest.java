/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant under Manifest.permission.
 */
package de.priririo.rimondo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="de.priririo.rimondo.permission.C2D_MESSAGE";
    }
}
