/*
 * Classes of installed package, of which AppInfo picks one from its system flags.
 */
package com.quaravex.tracking;

public enum AppType {
	SYSTEM,
	SYSTEM_UPDATED,
	SYSTEM_PRIVILEGED,
	NORMAL
}
