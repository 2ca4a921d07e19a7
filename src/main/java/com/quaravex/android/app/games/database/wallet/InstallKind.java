/*
 * Distinguishes a first-time install from an update of an item.
 */
package com.quaravex.android.app.games.database.wallet;

public enum InstallKind {
    INSTALL, UPDATE
}
