/*
 * Pairs an UpdateStatus with the downloaded file, which the download task sets only for OK and
 * leaves null otherwise.
 */
package com.quaravex.android.app.games.updates;

import java.io.File;

public class UpdateResult {

    private UpdateStatus status;
    private File file;

    public UpdateStatus getStatus() {
        return status;
    }

    public File getFile() {
        return file;
    }

    public UpdateResult(UpdateStatus status, File file) {
        this.status = status;
        this.file = file;
    }
}
