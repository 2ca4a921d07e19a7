package com.quaravex.android.app.games.database.contentprovider.changes;

import android.content.ContentProviderResult;

/**
 * Outcome of a batch of content provider operations run by ContentQueryHandler.startApplyBatch:
 * the results of the operations, or the exception that stopped the batch (then the results are
 * null).
 */
public class ContentChangeInfo {

    private final ContentProviderResult[] results;
    private final Exception exception;

    public ContentChangeInfo(ContentProviderResult[] results, Exception exception) {
        this.results = results;
        this.exception = exception;
    }

    public ContentProviderResult[] getResults() {
        return results;
    }

    public Exception getException() {
        return exception;
    }
}
