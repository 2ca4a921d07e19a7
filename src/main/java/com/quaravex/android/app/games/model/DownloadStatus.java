/*
 * Three states of a download: running, failed or succeeded.
 */
package com.quaravex.android.app.games.model;

public enum DownloadStatus
{
    IN_PROGRESS,
    FAILED,
    SUCCEEDED
}
