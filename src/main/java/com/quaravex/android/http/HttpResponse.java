/*
 * Holds the result of one executed request, with no setters: status code, body text, response
 * headers, and the session cookie values read before and after the call, plus a flag for whether
 * they differed. RestClient builds one per final redirect hop. execute reads the status and the
 * flag to decide on relogin and on which exception to throw.
 */
package com.quaravex.android.http;

import java.util.List;
import java.util.Map;

public class HttpResponse {

    private int mStatusCode;
    private String mResponse;
    private String mSessionIdBefore;
    private String mSessionIdAfter;
    /**
     * True when sessionIdBefore and sessionIdAfter differ; an empty value on one side and a cookie
     * value on the other also counts as a change.
     */
    private boolean mIsSessionChanged;
    private Map<String, List<String>> mResponseHeaders;

    @Override
    public String toString() {
        // Used by logging; includes the full body text, so large responses produce long strings.
        return "HttpResponse(" +
                "mStatusCode=" + getStatusCode() +
                ", mResponse=" + getResponse() +
                ", mSessionIdBefore=" + getSessionIdBefore() +
                ", mSessionIdAfter=" + getSessionIdAfter() +
                ", mIsSessionChanged=" + isSessionChanged() +
                ", mResponseHeaders=" + getResponseHeaders() +
                ')';
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getResponse() {
        return mResponse;
    }

    public String getSessionIdBefore() {
        return mSessionIdBefore;
    }

    public String getSessionIdAfter() {
        return mSessionIdAfter;
    }

    public boolean isSessionChanged() {
        return mIsSessionChanged;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return mResponseHeaders;
    }

    public HttpResponse(int statusCode, String response, Map<String, List<String>> responseHeaders,
                        boolean isSessionChanged, String sessionIdBefore, String sessionIdAfter) {

        mStatusCode = statusCode;
        mResponse = response;
        mResponseHeaders = responseHeaders;
        mIsSessionChanged = isSessionChanged;
        mSessionIdBefore = sessionIdBefore;
        mSessionIdAfter = sessionIdAfter;
    }
}
