/*
 * IOException that RestClient throws when sending a request or reading its body fails.
 */
package com.quaravex.android.http;

import java.io.IOException;

public class NetworkException extends IOException {

    public NetworkException() {
    }

    public NetworkException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
