/*
 * Checked base for the REST-level failures execute can raise: unauthorized, failed token refresh
 * and relogin errors.
 */
package com.quaravex.android.http;

public abstract class RestApiException extends Exception {

    public RestApiException() {
    }

    public RestApiException(String detailMessage) {
        super(detailMessage);
    }

    public RestApiException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
