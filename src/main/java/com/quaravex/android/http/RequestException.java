package com.quaravex.android.http;

/**
 * Checked failure that SessionListener.onReloginRequired may throw. execute passes it on unchanged.
 */
public class RequestException extends RestApiException {

    public RequestException() {
    }

    public RequestException(String detailMessage) {
        super(detailMessage);
    }

    public RequestException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
