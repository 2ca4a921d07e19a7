/*
 * Implements ApiClient on top of a RestClient by sending each call as a GET or POST to baseUrl
 * plus a fixed /api path. Every public method takes the same path: buildUrl formats the address,
 * it is parsed into a URL, applyHeaders adds a correlation id and the current timeouts, RestClient
 * executes the request, and a switch on the status code either parses the JSON body or throws. In
 * the three data calls, RestApiException failures are turned into UserException subtypes by
 * createUserException; in all four calls, unhandled status codes go through createApiException.
 * The message helpers put the endpoint path into every error text. The three timeout fields are
 * shared state that applyHeaders reads each time a request is built.
 */
package com.quaravex.android.api;

import android.net.Uri;

import com.quaravex.android.store.catalog.BaseItem;
import com.quaravex.android.store.catalog.Content;
import com.quaravex.android.config.dto.PersistentSettings;
import com.quaravex.android.config.dto.SessionToken;
import com.quaravex.android.wallet.model.AppInfo;
import com.quaravex.android.wallet.model.ItemPage;
import com.quaravex.android.wallet.model.WalletItem;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RequestException;
import com.quaravex.android.http.RestApiException;
import com.quaravex.android.http.RestClient;
import com.quaravex.android.http.RestRequest;
import com.quaravex.android.http.UnauthorizedException;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClientImpl implements ApiClient
{
    /**
     * Joined to paths that already start with '/' and no separator is added, so a trailing slash
     * here would produce '//' in every URL.
     */
    private final String baseUrl;
    private final RestClient httpClient;
    /**
     * These are copied into each request by applyHeaders. They stay 0 until a setter is called,
     * and a change affects only requests built after it.
     */
    private int connectTimeout,
            readTimeout,
            maxStale;

    @Override
    public void setConnectTimeout(int connectTimeout)
    {
        this.connectTimeout = connectTimeout;
    }

    @Override
    public void setReadTimeout(int readTimeout)
    {
        this.readTimeout = readTimeout;
    }

    @Override
    public void setMaxStale(int maxStale)
    {
        this.maxStale = maxStale;
    }

    public ApiClientImpl(final String baseUrl, final RestClient httpClient)
    {
        this.baseUrl = baseUrl;
        this.httpClient = httpClient;
    }

    /**
     * Sends the login as a GET with every value in the query string. A 200 body becomes a
     * SessionToken, and isConfigured and isAuthenticated are passed straight to
     * SessionToken.fromJson.
     */
    @Override
    public SessionToken login(final String msisdn, final GrantType grantType, final String code,
                              final ClientType clientType, final boolean isCodeTypeEnabled,
                              final boolean isConfigured, final boolean isAuthenticated)
            throws ApiException
    {
        // msisdn and code type are only sent when enabled
        String path = isCodeTypeEnabled ?
                buildUrl("/api/login", "msisdn=%1$s&codeType=%2$s&code=%3$s&clientType=%4$s", msisdn,
                         grantType, code, clientType) :
                buildUrl("/api/login", "&code=%1$s&clientType=%2$s", code, clientType);
        // In the path above, the %s slots take each enum's name, so with code type enabled
        // grantType goes out as codeType=REFRESH_TOKEN and clientType as clientType=APP.
        URL url;
        try
        {
            // A malformed base URL is reported here as ApiException, before anything is sent; the
            // other calls do the same.
            url = new URL(path);
        }
        catch(MalformedURLException e)
        {
            throw new ApiException(failedToExecuteMessage("/api/login"), e);
        }

        // Unlike the other calls, this request uses the five-argument constructor and is marked
        // with setPriority(true).
        final RestRequest request = new RestRequest(url, HttpMethod.GET, false, false, false)
                .setPriority(true);
        applyHeaders(request);

        final HttpResponse httpResponse;
        // Only RestClient's token-refresh failure is given a user type here. Any other failure,
        // including other RestApiException subtypes, becomes a plain ApiException, whereas the
        // data calls route those through createUserException.
        try
        {
            httpResponse = httpClient.execute(request);
        }
        catch(com.quaravex.android.http.TokenRefreshException e)
        {
            throw new TokenRefreshException(tokenRefreshFailedMessage("/api/login"), e);
        }
        catch(Throwable e)
        {
            throw new ApiException(failedToExecuteMessage("/api/login"), e);
        }

        final int statusCode = httpResponse.getStatusCode();
        // Only a 200 returns a token. A 400 has its own throw, and any other code goes to
        // createApiException; for example, 403 gives UserRequiredException.
        switch(statusCode)
        {
            case HttpURLConnection.HTTP_OK:
                final String response = httpResponse.getResponse();
                try
                {
                    JSONObject json = new JSONObject(response);
                    return SessionToken.fromJson(json, isConfigured, isAuthenticated);
                }
                catch(JSONException e)
                {
                    throw new ApiException(failedToDeserializeMessage("/api/login"), e);
                }
            case HttpURLConnection.HTTP_BAD_REQUEST:
                throw new PersistentSettings();
            default:
                throw createApiException(statusCode, "/api/login");
        }
    }

    /**
     * Fetches content suggestions for a typed prefix, capped by limit.
     */
    @Override
    public Content[] getSearchSuggestions(final String query, final int limit) throws ApiException
    {
        // buildUrl inserts values verbatim, so the phrase is percent-escaped first; otherwise a
        // space or '&' would break the query string. For example, "a&b" is sent as a%26b.
        final String encodedQuery = Uri.encode(query);
        String path = buildUrl("/api/content/getSearchSuggestions",
                               "searchPhrasePrefix=%1$s&limit=%2$d", encodedQuery, limit);
        URL url;
        try
        {
            url = new URL(path);
        }
        catch(MalformedURLException e)
        {
            throw new ApiException(failedToExecuteMessage("/api/content/getSearchSuggestions"), e);
        }

        final RestRequest request = new RestRequest(url, HttpMethod.GET, false);
        applyHeaders(request);

        final HttpResponse httpResponse;
        try
        {
            httpResponse = httpClient.execute(request);
        }
        catch(RestApiException e)
        {
            // This clause comes before the Throwable clause, so auth failures reach callers as
            // UserException subtypes. An IllegalArgumentException raised by createUserException
            // escapes, because a sibling catch clause does not catch it.
            throw createUserException("/api/content/getSearchSuggestions", e);
        }
        catch(Throwable e)
        {
            throw new ApiException(
                    failedToExecuteMessage("/api/content/getSearchSuggestions"), e);
        }

        final int statusCode = httpResponse.getStatusCode();
        switch(statusCode)
        {
            case HttpURLConnection.HTTP_OK:
                final String response = httpResponse.getResponse();
                try
                {
                    final JSONArray jsonArray = new JSONArray(response);
                    return Content.fromJsonArray(jsonArray);
                }
                catch(JSONException e)
                {
                    throw new ApiException(
                            failedToDeserializeMessage("/api/content/getSearchSuggestions"), e);
                }
            // 204 means there are no suggestions, and it yields an empty array rather than null.
            case HttpURLConnection.HTTP_NO_CONTENT:
                return new Content[0];
            case HttpURLConnection.HTTP_NOT_FOUND:
                throw new BaseItem();
            default:
                throw createApiException(statusCode, "/api/content/getSearchSuggestions");
        }
    }

    /**
     * Loads one page of wallet articles; allLists is only passed to ItemPage.fromJson. There is no
     * 204 case here, so a 204 ends in createApiException's generic ApiException.
     */
    @Override
    public ItemPage getWalletArticles(final int offset, final int limit, final boolean allLists)
            throws ApiException
    {
        // With offset 20 and limit 10 this gives baseUrl +
        // "/api/wallet/articles?offset=20&limit=10".
        String path = buildUrl("/api/wallet/articles", "offset=%1$d&limit=%2$d", offset, limit);
        URL url;
        try
        {
            url = new URL(path);
        }
        catch(MalformedURLException e)
        {
            throw new ApiException(failedToExecuteMessage("/api/wallet/articles"), e);
        }

        final RestRequest request = new RestRequest(url, HttpMethod.GET, false);
        applyHeaders(request);

        final HttpResponse httpResponse;
        try
        {
            httpResponse = httpClient.execute(request);
        }
        catch(RestApiException e)
        {
            throw createUserException("/api/wallet/articles", e);
        }
        catch(Throwable e)
        {
            throw new ApiException(failedToExecuteMessage("/api/wallet/articles"), e);
        }

        final int statusCode = httpResponse.getStatusCode();
        switch(statusCode)
        {
            case HttpURLConnection.HTTP_OK:
                final String response = httpResponse.getResponse();
                try
                {
                    final JSONObject json = new JSONObject(response);
                    return ItemPage.fromJson(json, allLists);
                }
                catch(JSONException e)
                {
                    throw new ApiException(failedToDeserializeMessage("/api/wallet/articles"), e);
                }
            default:
                throw createApiException(statusCode, "/api/wallet/articles");
        }
    }

    /**
     * Posts the app list as a JSON array body and maps the returned array to WalletItems;
     * includePrice is only used by the parser and is not sent.
     */
    @Override
    public WalletItem[] getGameUpdateInfo(final AppInfo[] appInfos, final boolean includePrice)
            throws ApiException
    {
        // There is no query, so the one-argument overload is used, which adds no '?'.
        String path = buildUrl("/api/wallet/getGameUpdateInfo");
        URL url;
        try
        {
            url = new URL(path);
        }
        catch(MalformedURLException e)
        {
            throw new ApiException(failedToExecuteMessage("/api/wallet/getGameUpdateInfo"), e);
        }

        String body;
        // Serializing before the request is built means a JSONException stops the call before
        // anything is sent, and it is reported with the serialize message.
        try
        {
            body = AppInfo.toJsonArray(appInfos).toString();
        }
        catch(JSONException e)
        {
            throw new ApiException(failedToSerializeMessage("/api/wallet/getGameUpdateInfo"), e);
        }

        final RestRequest request = new RestRequest(url, HttpMethod.POST_BODY, false).setBody(body);
        applyHeaders(request);

        final HttpResponse httpResponse;
        try
        {
            httpResponse = httpClient.execute(request);
        }
        catch(RestApiException e)
        {
            throw createUserException("/api/wallet/getGameUpdateInfo", e);
        }
        catch(Throwable e)
        {
            throw new ApiException(failedToExecuteMessage("/api/wallet/getGameUpdateInfo"), e);
        }

        final int statusCode = httpResponse.getStatusCode();
        switch(statusCode)
        {
            case HttpURLConnection.HTTP_OK:
                final String response = httpResponse.getResponse();
                try
                {
                    final JSONArray jsonArray = new JSONArray(response);
                    return WalletItem.fromJsonArray(jsonArray, includePrice);
                }
                catch(JSONException e)
                {
                    throw new ApiException(
                            failedToDeserializeMessage("/api/wallet/getGameUpdateInfo"), e);
                }
            // 204 yields an empty array.
            case HttpURLConnection.HTTP_NO_CONTENT:
                return new WalletItem[0];
            default:
                throw createApiException(statusCode, "/api/wallet/getGameUpdateInfo");
        }
    }

    /**
     * Formats query with params first, then joins baseUrl, suffix, '?' and that result. Locale.US
     * keeps %d output in ASCII digits whatever the device locale is. Values go in unescaped, so
     * callers encode them first, as getSearchSuggestions does.
     */
    private String buildUrl(final String suffix, final String query, final Object... params)
    {
        final String formattedQuery = String.format(Locale.US, query, params);
        return String.format(Locale.US, "%1$s%2$s?%3$s", baseUrl, suffix, formattedQuery);
    }

    private String buildUrl(final String suffix)
    {
        return String.format(Locale.US, "%1$s%2$s", baseUrl, suffix);
    }

    // Adds a fresh correlation id and the configured timeouts to every request
    private void applyHeaders(final RestRequest request)
    {
        request.addHeader("X-MM-CORRELATION-ID", UUID.randomUUID().toString())
               .setConnectTimeout(connectTimeout)
               .setReadTimeout(readTimeout)
               .setMaxStale(maxStale);
    }

    /**
     * Maps RestClient failures one to one, keeping the original as the cause: RequestException
     * becomes ReloginException, UnauthorizedException becomes UserRequiredException, and the http
     * TokenRefreshException becomes this package's one. Any other subtype throws
     * IllegalArgumentException, which is unchecked and passes by callers that only catch
     * ApiException.
     */
    private UserException createUserException(final String suffix,
                                              final RestApiException exception)
    {
        UserException userException;
        if(exception instanceof RequestException)
        {
            userException = new ReloginException(reloginRequiredMessage(suffix), exception);
        }
        else if(exception instanceof UnauthorizedException)
        {
            userException = new UserRequiredException(userRequiredMessage(suffix), exception);
        }
        else if(exception instanceof com.quaravex.android.http.TokenRefreshException)
        {
            userException = new TokenRefreshException(tokenRefreshFailedMessage(suffix), exception);
        }
        else
        {
            throw new IllegalArgumentException(String.format(Locale.US,
                                                             "%1$s subtype of %2$s thrown by %3$s " +
                                                                     "is unknown.",
                                                             exception.getClass()
                                                                      .getSimpleName
                                                                               (),
                                                             UnauthorizedException.class
                                                                     .getSimpleName(),
                                                             RestClient.class.getSimpleName()),
                                               exception);
        }
        return userException;
    }

    /**
     * Builds, but does not throw, the exception for an unhandled status; callers throw what it
     * returns. Only 403 is singled out, as UserRequiredException. For example, 500 on articles
     * gives ApiException "Unknown error occurred during /api/wallet/articles request." No cause is
     * attached.
     */
    private ApiException createApiException(int statusCode, String suffix)
    {
        ApiException apiException;
        switch(statusCode)
        {
            case HttpURLConnection.HTTP_FORBIDDEN:
                apiException = new UserRequiredException(userRequiredMessage(suffix));
                break;
            default:
                apiException = new ApiException(unknownErrorMessage(suffix));
                break;
        }
        return apiException;
    }

    /**
     * Each helper takes the endpoint path so the error text names the failing call; for example,
     * failedToExecuteMessage("/api/login") gives "Failed to execute /api/login request."
     */
    private String failedToSerializeMessage(final String suffix)
    {
        return String.format(Locale.US, "Failed to serialize %1$s body.", suffix);
    }

    private String reloginRequiredMessage(final String suffix)
    {
        return String.format(Locale.US, "%1$s requires user but failed to re-login.", suffix);
    }

    private String userRequiredMessage(final String suffix)
    {
        return String.format(Locale.US, "%1$s requires user.", suffix);
    }

    private String tokenRefreshFailedMessage(final String suffix)
    {
        return String.format(Locale.US, "%1$s requires user but cannot refresh user token.",
                             suffix);
    }

    private String failedToExecuteMessage(final String suffix)
    {
        return String.format(Locale.US, "Failed to execute %1$s request.", suffix);
    }

    private String failedToDeserializeMessage(final String suffix)
    {
        return String.format(Locale.US, "Failed to deserialize %1$s response.", suffix);
    }

    private String unknownErrorMessage(final String suffix)
    {
        return String.format(Locale.US, "Unknown error occurred during %1$s request.", suffix);
    }
}
