/*
 * Exposes one permission name constant, C2D_MESSAGE, scoped to this app's package.
 */
package com.zenvetix.resorthotel;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE="com.zenvetix.resorthotel.permission.C2D_MESSAGE";
	}
}
