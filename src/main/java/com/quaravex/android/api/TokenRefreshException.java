/*
 * Thrown when a call needed a user but the user token could not be refreshed.
 */
package com.quaravex.android.api;

public class TokenRefreshException extends UserException
{
    public TokenRefreshException()
    {
        super();
    }

    public TokenRefreshException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }
}
