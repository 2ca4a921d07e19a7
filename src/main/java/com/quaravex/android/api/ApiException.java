/*
 * Checked exception thrown by every ApiClient call, with an endpoint-specific message and the
 * underlying error as its cause.
 */
package com.quaravex.android.api;

public class ApiException extends Exception
{
    public ApiException()
    {
    }

    public ApiException(String detailMessage)
    {
        super(detailMessage);
    }

    public ApiException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }
}
