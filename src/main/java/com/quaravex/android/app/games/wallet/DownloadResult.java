package com.quaravex.android.app.games.wallet;

import java.io.File;

/**
 * Holds the status of a download and the downloaded file.
 * 
 */
public class DownloadResult {
    private DownloadStatus status;
    private File file;

    public DownloadStatus getStatus() {
        return status;
    }

    public File getFile() {
        return file;
    }

    /**
     * Package-private, so only wallet code creates results. There are no setters, so status and
     * file are fixed once created.
     */
    DownloadResult(DownloadStatus status, File file) {
        this.status = status;
        this.file = file;
    }
}
