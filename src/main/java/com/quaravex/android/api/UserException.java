/*
 * Abstract base for failures that need a signed-in user, so callers can catch the re-login,
 * token-refresh and user-required cases together.
 */
package com.quaravex.android.api;

public abstract class UserException extends ApiException
{
    public UserException()
    {
        super();
    }

    public UserException(String detailMessage)
    {
        super(detailMessage);
    }

    public UserException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }
}
