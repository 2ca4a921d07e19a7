package com.quaravex.android.app.games.wallet;

/**
 * Possible outcomes of a download.
 * 
 */
public enum DownloadStatus {
    /**
     * OK is the only success value; every other constant is an error.
     */
    OK,
    ERROR_EXTERNAL_STORAGE_NOT_WRITABLE,
    ERROR_SOCKET_TIMEOUT,
    ERROR_IO,
    ERROR_OTHER;
}
