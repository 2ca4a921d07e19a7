/*
 * Thrown when a call needed a user and re-login of that user failed.
 */
package com.quaravex.android.api;

public class ReloginException extends UserException
{
    public ReloginException()
    {
        super();
    }

    public ReloginException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }
}
