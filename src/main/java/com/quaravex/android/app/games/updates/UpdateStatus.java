/*
 * Outcomes of an app update download; only OK comes with a file.
 */
package com.quaravex.android.app.games.updates;

public enum UpdateStatus {
    ERROR_EXTERNAL_STORAGE_NOT_WRITABLE,
    ERROR_NO_SPACE_LEFT,
    ERROR_OTHER,
    CANCELLED,
    OK
}
