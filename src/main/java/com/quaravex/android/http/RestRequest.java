/*
 * Mutable description of one call that RestClient reads and also rewrites. The client replaces the
 * URL to add query parameters and to follow redirects, and it counts maxRedirects down, so a
 * RestRequest carries those changes into any resend. Builder-style setters return this for
 * chaining. Form fields and headers live in maps, so adding the same name twice keeps the last
 * value.
 */
package com.quaravex.android.http;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class RestRequest {

    private URL url;
    private HttpMethod method;
    private boolean requiresSession;
    /**
     * Never null; an empty map makes a POST_FORM request go out as text/plain.
     */
    private Map<String, String> formParams = new HashMap<>();
    private String body;
    private Map<String, String> headers = new HashMap<>();
    /**
     * Defaults to true: an unauthorized or session-changed response then triggers one relogin and
     * resend in execute.
     */
    private boolean retryOnUnauthorized = true;
    private boolean cacheable = true;
    private boolean followRedirects;
    /**
     * Defaults to 0, which turns off the client's own 302 handling even when followRedirects is
     * set.
     */
    private int maxRedirects;
    /**
     * Both timeouts default to 0 and are passed unchanged to the connection, where
     * HttpURLConnection reads 0 as no timeout.
     */
    private int connectTimeout;
    private int readTimeout;
    /**
     * Number of seconds placed in the Cache-Control max-stale directive, used only for requests
     * that require a session.
     */
    private int maxStale;
    /**
     * A priority request waits until it is at the head of the queue and holds back every later
     * non-priority request until it finishes.
     */
    private boolean priority;

    public URL getUrl() {
        return url;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public boolean isRequiresSession() {
        return requiresSession;
    }

    public Map<String, String> getFormParams() {
        return formParams;
    }

    public String getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public boolean isRetryOnUnauthorized() {
        return retryOnUnauthorized;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public boolean isFollowRedirects() {
        return followRedirects;
    }

    public int getMaxRedirects() {
        return maxRedirects;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getMaxStale() {
        return maxStale;
    }

    public boolean isPriority() {
        return priority;
    }

    public RestRequest(URL url, HttpMethod method, boolean requiresSession) {
        this.url = url;
        this.method = method;
        this.requiresSession = requiresSession;
    }

    public RestRequest(URL url, HttpMethod method, boolean requiresSession, boolean cacheable) {
        this(url, method, requiresSession);

        this.cacheable = cacheable;
    }

    public RestRequest(URL url, HttpMethod method, boolean requiresSession, boolean cacheable, boolean retryOnUnauthorized) {
        this(url, method, requiresSession, cacheable);

        this.retryOnUnauthorized = retryOnUnauthorized;
    }

    public RestRequest setUrl(URL url) {
        this.url = url;
        return this;
    }

    public RestRequest addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public RestRequest addFormField(String name, String value) {
        formParams.put(name, value);
        return this;
    }

    public RestRequest setBody(String body) {
        this.body = body;
        return this;
    }

    public RestRequest setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
        return this;
    }

    public RestRequest setMaxRedirects(int maxRedirects) {
        this.maxRedirects = maxRedirects;
        return this;
    }

    public RestRequest setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public RestRequest setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public RestRequest setMaxStale(int maxStale) {
        this.maxStale = maxStale;
        return this;
    }

    public RestRequest setPriority(boolean priority) {
        this.priority = priority;
        return this;
    }
}
