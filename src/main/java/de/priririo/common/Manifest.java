/*
 * Holds one permission name string inside a nested permission class.
 */
package de.priririo.common;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "de.priririo.rimondo.permission.C2D_MESSAGE";
	}
}
