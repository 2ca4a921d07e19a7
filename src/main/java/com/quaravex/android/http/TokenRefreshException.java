/*
 * Thrown by execute when the final status equals the token-refresh-failed code.
 */
package com.quaravex.android.http;

public class TokenRefreshException extends RestApiException {

    public TokenRefreshException() {
    }

    public TokenRefreshException(String detailMessage) {
        super(detailMessage);
    }
}
