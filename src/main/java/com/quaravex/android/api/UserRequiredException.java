/*
 * Signals that a call needs a user. ApiClientImpl raises it for an HTTP 403 response and for an
 * UnauthorizedException from RestClient.
 */
package com.quaravex.android.api;

public class UserRequiredException extends UserException
{
    public UserRequiredException()
    {
        super();
    }

    public UserRequiredException(String detailMessage)
    {
        super(detailMessage);
    }

    public UserRequiredException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }
}
