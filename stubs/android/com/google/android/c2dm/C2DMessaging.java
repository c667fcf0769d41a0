/*
 * Stand-in for the C2DM push library (the push service is not rebuilt): there is never a
 * registration, so the id is empty.
 */
package com.google.android.c2dm;

import android.content.Context;

public class C2DMessaging {

	public static String getRegistrationId(Context context) {
		// Ignores the context; the library reads the stored registration id from shared
		// preferences.
		return "";
	}
}
