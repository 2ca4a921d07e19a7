/*
 * Thrown by execute when the final status equals the unauthorized code.
 */
package com.quaravex.android.http;

public class UnauthorizedException extends RestApiException {

    public UnauthorizedException() {
    }

    public UnauthorizedException(String message) {
        super(message);
    }
}
