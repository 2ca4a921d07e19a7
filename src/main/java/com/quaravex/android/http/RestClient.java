/*
 * Sends REST requests through a shared wait queue, then applies session and token rules to the
 * result. execute passes each request to sendSynchronized, which adds it to pendingRequests and
 * blocks until isRequestTurn allows it. sendRequest then appends query parameters, builds an
 * HttpRequest by method and hands it to executeHttp. executeHttp runs the call, compares the
 * session cookie before and after, forwards any new refresh token to the SessionListener and
 * follows 302 responses by recursing into sendRequest. Back in execute, an unauthorized or
 * session-changed result can trigger one listener relogin and resend before status codes are
 * mapped to exceptions.
 */
package com.quaravex.android.http;

import android.content.Context;
import android.net.http.HttpResponseCache;
import android.text.TextUtils;

import com.github.kevinsawicki.http.HttpRequest;
import com.quaravex.android.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RestClient {

    /**
     * Callbacks the client invokes during execute and sendRequest. onReloginRequired runs on the
     * calling thread and must finish the relogin before returning, because the same request is
     * resent right after. getContentFingerprint is read on every send of a session request.
     */
    public interface SessionListener {
        boolean isUserLoggedIn();
        void onReloginRequired(RestRequest failedRequest) throws RequestException;
        void onRefreshTokenReceived(String updatedRefreshToken);
        long getContentFingerprint();
    }

    private final Context appContext;

    /**
     * FIFO list of requests that are waiting or running, and also the monitor for wait and
     * notifyAll. A request is added on entry to sendSynchronized and removed when it finishes or
     * is interrupted.
     */
    private final List<RestRequest> pendingRequests;

    /**
     * Sent as the User-Agent header value, while userAgent goes into X-Mm-UserAgent.
     */
    private final String sessionKey;
    private final String userAgent;
    /**
     * When false, execute returns every response unchanged and never relogins or maps status codes
     * to exceptions.
     */
    private final boolean tokenRefreshEnabled;
    private final int unauthorizedCode;
    private final int tokenRefreshFailedCode;
    private final SessionListener sessionListener;

    /**
     * Not final and set from outside; read on each sendRequest, where null or empty skips the lang
     * parameter.
     */
    private String languageCode;

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public RestClient(Context appContext, String sessionKey, String userAgent, boolean tokenRefreshEnabled,
                      int unauthorizedCode, int tokenRefreshFailedCode, SessionListener sessionListener) {

        pendingRequests = new LinkedList<>();

        // Stores the application context rather than the given one; it is used only to find the
        // response cache directory.
        this.appContext = appContext.getApplicationContext();
        this.sessionKey = sessionKey;
        this.userAgent = userAgent;
        this.tokenRefreshEnabled = tokenRefreshEnabled;
        this.unauthorizedCode = unauthorizedCode;
        this.tokenRefreshFailedCode = tokenRefreshFailedCode;
        this.sessionListener = sessionListener;
    }

    /**
     * Returns the response of the last send. Example with tokenRefreshEnabled, unauthorizedCode
     * 401 and a logged-in user: the first send returns 401, onReloginRequired runs, and the
     * request is queued and sent again. A second 401 throws UnauthorizedException; any other
     * status is returned unless it equals tokenRefreshFailedCode. Only one relogin is tried per
     * call.
     */
    public HttpResponse execute(final RestRequest initialRequest)
            throws TokenRefreshException, RequestException, NetworkException, UnauthorizedException,
                   InterruptedException, MalformedURLException
    {
        HttpResponse response = sendSynchronized(initialRequest);

        if (tokenRefreshEnabled) {
            boolean isSessionChanged = response.isSessionChanged();
            boolean isRequestUnauthorized = response.getStatusCode() == unauthorizedCode;

            // Relogin if the session changed or the request returned with the unauthorized status code.
            // But only with the same request that triggered the session change
            if ((isSessionChanged || isRequestUnauthorized)
                    && initialRequest.isRetryOnUnauthorized()
                    && sessionListener.isUserLoggedIn())
            {
                Logger.info("Start re-login (isSessionChanged = %1$s, isRequestUnauthorized = %2$s) during %3$s.",
                        isSessionChanged, isRequestUnauthorized, initialRequest.getUrl());

                // A RequestException from the listener leaves execute here, with no resend.
                sessionListener.onReloginRequired(initialRequest);

                // After this point only the second response's status is checked; its
                // session-changed flag is not looked at.
                Logger.info("Re-login (isSessionChanged = %1$s, isRequestUnauthorized = %2$s) during %3$s succeeded, re-trying request.",
                        isSessionChanged, isRequestUnauthorized, initialRequest.getUrl());

                // After a successful re-login, re-send initial (and then possibly next request)
                response = sendSynchronized(initialRequest);

                // Repeat check
                isRequestUnauthorized = response.getStatusCode() == unauthorizedCode;
            }

            // Also reached without any relogin attempt (retry disabled or isUserLoggedIn false), so
            // the first response's status throws directly.
            if (isRequestUnauthorized) {
                // Tested ahead of tokenRefreshFailedCode, so if both codes had the same value
                // UnauthorizedException would win.
                throw new UnauthorizedException(
                        String.format(Locale.US, "The user is unauthorized for %1$s.", initialRequest.getUrl()));

            } else if (response.getStatusCode() == tokenRefreshFailedCode) {
                throw new TokenRefreshException(
                        String.format(Locale.US, "Cannot refresh token during %1$s.", initialRequest.getUrl()));
            }
        }

        return response;
    }

    /**
     * Decides whether a queued request may start now. A non-priority request scans from the head
     * and stops at itself or at the first priority request. It may start only if it reached
     * itself, so it runs alongside other non-priority requests but never overtakes a priority one.
     * Example queue [A, P, B] with only P priority: A may start, B stops at P and waits, and P
     * waits until A leaves and P is at index 0.
     */
    private boolean isRequestTurn(RestRequest restRequest) {
        boolean isMyTurn;
        if (!restRequest.isPriority()) {
            int i = 0;
            for (; i <= pendingRequests.size(); i++) {
                RestRequest sibling = pendingRequests.get(i);
                boolean priorReached = sibling == restRequest;
                boolean blockingPriorSibling = sibling.isPriority();
                if (priorReached || blockingPriorSibling) {
                    break;
                }
            }

            if (i <= pendingRequests.size()) {
                isMyTurn = pendingRequests.get(i) == restRequest;
            } else {
                // RestRequest not found in pending requests
                throw new IllegalArgumentException(
                        String.format(Locale.US, "%1$s was not found in mRequests.", restRequest.getUrl()));
            }
        } else {
            // priority requests only run at the head of the queue
            isMyTurn = pendingRequests.get(0) == restRequest;
        }

        return isMyTurn;
    }

    /**
     * Blocks until it is the request's turn, sends outside the lock so eligible requests run in
     * parallel, and removes the request afterwards. Returns sendRequest's result or passes on its
     * exception.
     */
    private HttpResponse sendSynchronized(RestRequest request) throws NetworkException, InterruptedException, MalformedURLException {

        // Adding and checking under the same lock keeps the queue order equal to arrival order.
        synchronized (pendingRequests) {
            pendingRequests.add(request);

            try {
            // Wait...
            // (a) for my own turn
            // (b) for a priority send request if I'm not one
            // (c) for the front runner if I'm not a priority send request
            while (!isRequestTurn(request)) {
                Logger.verbose("--> %1$s %2$s RequestSync wait", request.getMethod(), request.getUrl());
                // wait releases the monitor; each wake-up re-runs isRequestTurn, so spurious or
                // unrelated notifications just loop.
                pendingRequests.wait();
            }
            } catch (InterruptedException e) {
                // An interrupted request leaves the queue and wakes the others, since they may
                // have been waiting behind it.
                pendingRequests.remove(request);
                pendingRequests.notifyAll();
                throw e;
            }
        }

        Logger.verbose("--> %1$s %2$s RequestSync start", request.getMethod(), request.getUrl());

        try {
            // Runs without the lock, so waiting threads can be woken and other non-priority
            // requests can proceed meanwhile.
            return sendRequest(request);
        } finally {
            synchronized (pendingRequests) {
                // Runs on success and on any exception from sendRequest, so a failed request does
                // not stay in the queue.
                pendingRequests.remove(request);

                // Notify waiting threads only if a priority request finished or is next
                boolean notify = pendingRequests.size() > 0 && (request.isPriority() || pendingRequests.get(0).isPriority());
                if (notify) {
                    Logger.debug("<-- %1$s %2$s: RequestSync notify", request.getMethod(), request.getUrl());
                    // Wake up all waiting threads to check if they're next
                    pendingRequests.notifyAll();
                }
            }

            Logger.debug("<-- %1$s %2$s: RequestSync done", request.getMethod(), request.getUrl());
        }
    }

    /**
     * Rewrites the request URL before building, so the query parameters apply to this send and
     * stay on the request. It is called again for each redirect hop, where the parameters are
     * replaced rather than added twice. The elapsed time covers building, the exchange and any
     * redirect hops.
     */
    private HttpResponse sendRequest(RestRequest request) throws NetworkException, MalformedURLException {
        long startTime = System.currentTimeMillis();

        // Append the content fingerprint as a query parameter
        appendContentFingerprint(request);

        if (!TextUtils.isEmpty(languageCode)) {
            // Append the language as a query parameter
            appendLanguageParam(request);
        }

        HttpResponse response;

        HttpRequest httpRequest;
        // Each builder applies the shared settings and logs the request before any body is
        // written.
        switch (request.getMethod()) {
            case GET:
                httpRequest = buildGetRequest(request);
                break;
            case POST_FORM:
                httpRequest = buildPostFormRequest(request);
                break;
            case POST_BODY:
                httpRequest = buildPostBodyRequest(request);
                break;
            case PUT:
                httpRequest = buildPutRequest(request);
                break;
            case DELETE:
                httpRequest = buildDeleteRequest(request);
                break;
            default:
                throw new UnsupportedOperationException(
                        String.format(Locale.US, "RestApiRequestType %1$s is not implemented.", request.getMethod()));
        }

        response = executeHttp(request, httpRequest);

        long elapsedTime = System.currentTimeMillis() - startTime;
        logResponse(request, response, elapsedTime);

        return response;
    }

    private HttpRequest buildGetRequest(RestRequest request) {
        HttpRequest httpRequest = HttpRequest.get(request.getUrl());

        applyRequestSettings(httpRequest, request);

        logRequest(httpRequest, null, null);

        return httpRequest;
    }

    private HttpRequest buildPostFormRequest(RestRequest request) {

        HttpRequest httpRequest = HttpRequest.post(request.getUrl());

        applyRequestSettings(httpRequest, request);

        // An empty form gets text/plain; otherwise the content type is left to form().
        if (request.getFormParams().isEmpty()) {
            httpRequest.contentType("text/plain");
        }

        // Logged before form() writes the body, because HttpURLConnection throws when request
        // properties are read once it is connected.
        logRequest(httpRequest, request.getFormParams(), null);

        // Set all form parameters at once
        httpRequest.form(request.getFormParams());

        return httpRequest;
    }

    private HttpRequest buildPostBodyRequest(RestRequest request) {

        HttpRequest httpRequest = HttpRequest.post(request.getUrl());

        applyRequestSettings(httpRequest, request);

        httpRequest.contentType("application/json");

        logRequest(httpRequest, null, request.getBody());

        // The cast picks the CharSequence overload of send, which writes the string as the body;
        // this opens the connection, so all headers must already be set.
        httpRequest.send((CharSequence) request.getBody());

        return httpRequest;
    }

    private HttpRequest buildPutRequest(RestRequest request) {
        HttpRequest httpRequest = HttpRequest.put(request.getUrl());

        httpRequest.contentType("application/json");

        applyRequestSettings(httpRequest, request);

        logRequest(httpRequest, null, request.getBody());

        httpRequest.send((CharSequence) request.getBody());

        return httpRequest;
    }

    private HttpRequest buildDeleteRequest(RestRequest request) {
        HttpRequest httpRequest = HttpRequest.delete(request.getUrl());

        applyRequestSettings(httpRequest, request);

        // Sets a JSON content type but writes no body; the request's body is only logged.
        httpRequest.contentType("application/json");

        logRequest(httpRequest, null, request.getBody());

        return httpRequest;
    }

    /**
     * Sets the shared headers and connection options; must run before any body is written.
     */
    private void applyRequestSettings(HttpRequest httpRequest, RestRequest request) {
        // Response caching is tied to requiresSession, matching installResponseCache in
        // executeHttp.
        httpRequest.useCaches(request.isRequiresSession());

        httpRequest.header("Host", request.getUrl().getHost());

        // Cached requests accept stale responses up to 'max-stale' seconds, others bypass the cache
        String cacheControlHeader;
        if (request.isRequiresSession()) {
            // Example: maxStale 300 gives "max-stale=300".
            cacheControlHeader = String.format(Locale.US, "max-stale=%1$d", request.getMaxStale());
        } else {
            cacheControlHeader = "no-cache";
        }
        httpRequest.header("Cache-Control", cacheControlHeader);

        httpRequest.header("X-Mm-UserAgent", userAgent);

        // Caller headers come after the defaults and before the User-Agent. Since header() sets
        // rather than adds a property, a caller header can replace Host, Cache-Control or
        // X-Mm-UserAgent, but not User-Agent.
        httpRequest.headers(request.getHeaders());
        httpRequest.userAgent(sessionKey);

        httpRequest.connectTimeout(request.getConnectTimeout());
        httpRequest.readTimeout(request.getReadTimeout());

        // Asks for JSON and gzip; uncompress makes body() return decoded text.
        httpRequest.acceptJson().acceptGzipEncoding().uncompress(true);

        httpRequest.acceptCharset("UTF-8");

        // Also passed to the connection; executeHttp separately handles 302 using maxRedirects.
        httpRequest.followRedirects(request.isFollowRedirects());
    }

    /**
     * Runs the exchange for one hop and wraps the outcome. The order matters: the session ID is
     * read before code() sends the request and read again afterwards, so cookie changes made by
     * this response are seen.
     */
    private HttpResponse executeHttp(RestRequest request, HttpRequest httpRequest) throws NetworkException, MalformedURLException {

        HttpResponse response;

        if (request.isRequiresSession()) {
            // Installed before each session request; a failure is only logged and the request
            // proceeds without a cache.
            installResponseCache(appContext);

        }

        boolean sessionChanged = false;
        // Store session ID for comparison to the ID after replying
        String sessionIdBefore = getSessionId(request.getUrl());
        String sessionIdAfter;

        int responseCode;
        try {
            // Execute the request
            responseCode = httpRequest.code();

        } catch (HttpRequest.HttpRequestException e) {
            throw new NetworkException(String.format(Locale.US, "Failed to execute %1$s %2$s.", httpRequest.method(), request.getUrl()), e);
        }

        // Check if the caller needs to re-login
        sessionIdAfter = getSessionId(request.getUrl());

        if (!sessionIdBefore.equals(sessionIdAfter)) {
            sessionChanged = true;
        }

        // Checked on every hop, including 302 responses, so a token sent with a redirect is still
        // forwarded.
        storeRefreshToken(httpRequest);

        // Example with maxRedirects 2: a first 302 resends to Location with 1 left, a second with
        // 0 left, and a third 302 is returned as a normal response. The returned session flag
        // reflects only the last hop.
        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                && request.isFollowRedirects()
                && request.getMaxRedirects() > 0) {

            // Location must be an absolute URL; a missing or relative one makes new URL throw
            // MalformedURLException, which leaves execute.
            URL location = new URL(httpRequest.header("Location"));

            // The request keeps the new URL, so a resend after relogin goes to the redirect
            // target.
            request.setUrl(location);
            // Limit redirection count, determines when effectively endless loop is detected
            request.setMaxRedirects(request.getMaxRedirects() - 1);

            // Make HTTP redirect
            response = sendRequest(request);

        } else {
            if (request.isRequiresSession()) {
                // Save all outstanding responses to disk
                flushResponseCache();
            }

            // body() reads the stream; a failure here becomes NetworkException with a read message
            // rather than the execute message.
            try {
            response = new HttpResponse(
                    responseCode,
                    httpRequest.body(),
                    httpRequest.headers(),
                    sessionChanged,
                    sessionIdBefore,
                    sessionIdAfter
            );
            } catch (HttpRequest.HttpRequestException e) {
                throw new NetworkException(String.format(Locale.US, "Failed to read %1$s %2$s.", httpRequest.method(), request.getUrl()), e);
            }
        }

        return response;
    }

    /**
     * Finds the session cookie for the URL in the default cookie store and expects
     * CookieHandler.getDefault() to be a CookieManager. Returns the first cookie named JSESSIONID
     * or mmGamesSessionId. Returns an empty string when none matches or the URL has no valid URI
     * form, so the before/after comparison never sees null.
     */
    private String getSessionId(URL url) {
        CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();
        CookieStore cookieStore = cookieManager.getCookieStore();

        List<HttpCookie> cookies;
        try {
            cookies = cookieStore.get(url.toURI());

        } catch (URISyntaxException e) {
            Logger.error(e, String.format(Locale.US, "Failed to get SESSION ID for %1$s from session store.", url));
            return "";

        }

        for (HttpCookie cookie : cookies) {
            if (cookie.getName().equals("JSESSIONID") ||
                    cookie.getName().equals("mmGamesSessionId")) {
                return cookie.getValue();
            }
        }

        return "";
    }

    private void storeRefreshToken(HttpRequest connection) {
        // Extract and save the new refresh token if the backend sent one
        String updatedRefreshToken = connection.header("X-MM-UPDATEDREFRESHTOKEN");

        // A null or empty header means no new token; the listener is called only with a non-empty
        // value.
        if (!TextUtils.isEmpty(updatedRefreshToken)) {
            Logger.info("New refresh token received during %1$s %2$s", connection.method(), connection.url());

            sessionListener.onRefreshTokenReceived(updatedRefreshToken);
        }
    }

    private void installResponseCache(Context appContext) {
        try {
            // Use the default cache dir and a maximum size of 10 MB
            HttpResponseCache.install(new File(appContext.getApplicationContext().getCacheDir(), "http"), 10 * 1024 * 1024);
        } catch (IOException e) {
            Logger.warn("Cache not available");
        }
    }

    private void flushResponseCache() {
        // getInstalled is null when no cache was installed, and flushing is then skipped.
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            // Write out all outstanding cached data
            cache.flush();
        }
    }

    /**
     * Only session requests carry contentFingerprint. The value is read from the listener on each
     * send, so every redirect hop and resend picks up the current one.
     */
    private void appendContentFingerprint(RestRequest request) throws MalformedURLException {
        if (request.isRequiresSession()) {
            URL uri = request.getUrl();

            String query = uri.getQuery();

            String newQuery = replaceQueryParam(query, "contentFingerprint", sessionListener.getContentFingerprint());

            String newUri;
            if (query == null) {
                newUri = uri.toString().concat(String.format(Locale.US, "?%1$s", newQuery));
            } else {
                newUri = uri.toString().replace(query, newQuery);
            }

            request.setUrl(new URL(newUri));
        }
    }

    private void appendLanguageParam(RestRequest request) throws MalformedURLException {
        URL uri = request.getUrl();

        String query = uri.getQuery();

        String newQuery = replaceQueryParam(query, "lang", languageCode);

        String newUri;
        if (query == null) {
            newUri = uri.toString().concat(String.format(Locale.US, "?%1$s", newQuery));
        } else {
            newUri = uri.toString().replace(query, newQuery);
        }

        request.setUrl(new URL(newUri));
    }

    /**
     * Drops any existing name=value pair, then appends the new pair at the end. Example for lang:
     * "a=1&lang=de&b=2" loses "lang=de&" to give "a=1&b=2", then becomes "a=1&b=2&lang=en". For
     * "a=1&lang=de", removal leaves "a=1&", the trailing "&" is cut, and the result is
     * "a=1&lang=en".
     */
    private String replaceQueryParam(String query, String name, long value) {
        if (query != null) {
            // The lookbehind anchors the name to the start of a parameter, so a name like xlang is
            // not matched; the lazy .*? stops at the next & or at the end.
            String regex = "(?<=^|&)" + name + "=.*?($|&)";
            query = query.replaceAll(regex, "");
            // Remove '&' at end when value was at end
            query = query.replaceFirst("&$", "");
        }

        return appendQueryParam(query, name, value);
    }

    private String appendQueryParam(String query, String name, long value) {
        // A null or empty query starts fresh; for example, a query that held only lang=de is empty
        // after removal and becomes just lang=en.
        if (TextUtils.isEmpty(query)) {
            query = name + "=" + value;
        } else {
            query += "&" + (name + "=" + value);
        }
        return query;
    }

    /**
     * Same steps as the long overload, for string values.
     */
    private String replaceQueryParam(String query, String name, String value) {
        if (query != null) {
            String regex = "(?<=^|&)" + name + "=.*?($|&)";
            query = query.replaceAll(regex, "");
            // Remove '&' at end when value was at end
            query = query.replaceFirst("&$", "");
        }

        return appendQueryParam(query, name, value);
    }

    private String appendQueryParam(String query, String name, String value) {
        if (TextUtils.isEmpty(query)) {
            query = name + "=" + value;
        } else {
            query += "&" + (name + "=" + value);
        }
        return query;
    }

    /**
     * Builds the debug dump of a request, with each header written as "Name=v1, v2; ". Must run
     * before a body is written, since getRequestProperties throws once the connection is
     * connected.
     */
    private void logRequest(HttpRequest httpRequest, Map<String, String> formParams, String body) {
        Map<String, List<String>> headers = httpRequest.getConnection().getRequestProperties();

        StringBuilder builder = new StringBuilder();
        StringBuilder builder2 = new StringBuilder();

        if (!headers.isEmpty()) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                StringBuilder stringBuilder3 = new StringBuilder();
                List<String> values = header.getValue();
                if (!values.isEmpty()) {
                    for (String value : values) {
                        stringBuilder3.append(value).append(", ");
                    }
                    // Cuts the last ", " so values are joined without a trailing separator.
                    stringBuilder3.setLength(stringBuilder3.length() - ", ".length());
                }
                String value2 = stringBuilder3.toString();

                builder.append(header.getKey()).append("=").append(value2).append("; ");
            }
        }

        if (formParams != null) {
            for (Map.Entry<String, String> formParam : formParams.entrySet()) {
                String key = formParam.getKey();
                String value = formParam.getValue();

                builder2.append(key).append("=").append(value).append("; ");
            }
        }

        String headerString = builder.toString();
        String formString = builder2.toString();

        // Looks up the session cookie again, so every logged request also reads the cookie store.
        Logger.debug(
                "--> %1$s %2$s\nSession: %3$s\nHeaders: %4$s\nForm: %5$s\nBody: %6$s",
                httpRequest.method().toUpperCase(Locale.US), httpRequest.url(), getSessionId(httpRequest.url()), headerString, formString, body);
    }

    private void logResponse(RestRequest request, HttpResponse response, long elapsedTime) {

        // Each redirect hop logs here too; since the request object carries the last URL, the
        // outer hops are also logged under the final URL.
        Logger.debug(
                "<-- %1$s %2$s finished in %3$d ms\nStatus code: %4$d\nSession changed: %5$s, before: %6$s, after: %7$s\nHeaders: %8$s\nResponse: %9$s",
                request.getMethod(), request.getUrl(), elapsedTime,
                response.getStatusCode(),
                response.isSessionChanged(), response.getSessionIdBefore(), response.getSessionIdAfter(),
                response.getResponseHeaders().toString(),
                response.getResponse());

    }
}
