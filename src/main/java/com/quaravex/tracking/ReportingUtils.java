/*
 * Helpers shared by the tracking classes: a case-insensitive string equality that treats two nulls
 * as equal, and a permission check for the caller or this process.
 */
package com.quaravex.tracking;

import android.content.Context;
import android.content.pm.PackageManager;

class ReportingUtils {
	static boolean equalsNullSafe(String s1, String s2) {
		// A null and a non-null string compare unequal in either order, so ("a", null) and (null,
		// "a") both give false.
		return (s1 == null && s2 == null) || (s1 != null && s1.equalsIgnoreCase(s2));
	}

	static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

}
