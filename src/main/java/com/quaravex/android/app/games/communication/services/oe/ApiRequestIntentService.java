/*
 * Runs one REST call to the OE server per intent and turns the outcome into a result code and a
 * result bundle. processIntent asks the subclass's buildRequest for a request on the configured
 * base URL and tags it with a fresh correlation ID. It then lets prepareRequest adjust the
 * request, executes it on the app's OE client and passes the response to the subclass's
 * handleResponse. When execution throws a RestApiException, handleRequestError decides between
 * only logging and logging the user out with a local "loginRequest" broadcast.
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.quaravex.android.app.games.communication.services.BaseIntentService;
import com.quaravex.android.http.RequestException;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.NetworkException;
import com.quaravex.android.http.RestApiException;
import com.quaravex.android.http.RestRequest;
import com.quaravex.android.http.TokenRefreshException;
import com.quaravex.android.http.UnauthorizedException;
import com.quaravex.android.logging.Logger;

import dz.ooredoo.android.app.store.R;

import java.net.MalformedURLException;
import java.util.UUID;

import org.json.JSONException;

public abstract class ApiRequestIntentService extends BaseIntentService
{
    public ApiRequestIntentService(final String name)
    {
        super(name);
    }

    @Override
    protected int processIntent(final Intent intent, final Bundle resultData)
        throws TokenRefreshException, RequestException, NetworkException, UnauthorizedException, InterruptedException, MalformedURLException,
            JSONException
    {
        final int resultCode;

        // A new random UUID is made on each call, so each intent gets its own correlation ID; the
        // retry below sends the same request object and so the same ID.
        final RestRequest request = buildRequest(getString(R.string.api_oe_baseUrl), intent, resultData)
                .addHeader("X-MM-CORRELATION-ID", UUID.randomUUID().toString());
        prepareRequest(request);
        HttpResponse response;
        try
        {
            response = getApp().getOeClient().execute(request);
        }
        catch (final RestApiException e)
        {
            // A non-cacheable request gives up here: the error is handled and 1 is returned, which
            // differs from RESULT_OK (-1) and from the 0 that subclasses return for statuses they
            // don't recognise.
            if (!request.isCacheable())
            {
                // Attempt to re-login
                handleRequestError(request, e);

                // No response
                return 1;
            }
            else
            {
                // A cacheable request is executed a second time. If that call throws, the
                // exception leaves processIntent. If it succeeds, its response is used, but
                // handleRequestError still runs with the first exception.
                Logger.warn(e, "User lost, retrying non-user request %1$s %2$s from %3$s.", request.getMethod(), request.getUrl(),
                        getServiceName());
                // If the request is a non-user request, retry it
                response = getApp().getOeClient().execute(request);

                handleRequestError(request, e);
            }
        }

        resultCode = handleResponse(response, intent, resultData);
        return resultCode;
    }

    /**
     * UnauthorizedException is tested first, so it takes the log-only branch even if it is also an
     * instance of a later type; isRetryOnUnauthorized only picks the wording of the warning.
     */
    private void handleRequestError(final RestRequest request, final RestApiException e)
    {
        if (e instanceof UnauthorizedException)
        {
            // Unauthorized: only log it, no re-login is requested
            if (request.isRetryOnUnauthorized())
            {
                Logger.warn(e, "%1$s %2$s from %3$s got unauthorized without a logged in user, no re-login requested.", request.getMethod(),
                        request.getUrl(), getServiceName());
            }
            else
            {
                Logger.warn(e, "%1$s %2$s from %3$s got unauthorized and it's set not to be re-tried after re-login, no re-login requested.",
                        request.getMethod(), request.getUrl(), getServiceName());
            }
        }
        else
        {
            // For any other error, a logout reason is recorded: session expired for
            // RequestException, refresh failed for TokenRefreshException, none for other types.
            // Logout actions run only while a user is logged in, and a login request is then sent
            // in every case.
            if (e instanceof RequestException)
            {
                getApp().getAutoLoginHelper().trackLogoutSessionExpired();
            }
            else if (e instanceof TokenRefreshException)
            {
                getApp().getAutoLoginHelper().trackLogoutRefreshFailed();
            }

            if (getApp().isLoggedIn())
            {
                getApp().performLogoutActions();
            }

            // Prompt the user to re-login
            Logger.warn(e, "User lost, requesting re-login during %1$s %2$s from %3$s.", request.getMethod(), request.getUrl(), getServiceName());
            requestLogin();
        }
    }

    /**
     * LocalBroadcastManager delivers the intent only to receivers registered for the
     * "loginRequest" action in this app's process; if none are registered, it reaches no one.
     */
    protected void requestLogin()
    {
        final Intent loginRequest = new Intent("loginRequest");

        // Send the broadcast to any local listeners
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.sendBroadcast(loginRequest);
    }

    /**
     * Maps the response status to the int that processIntent returns and writes any payload into
     * resultData; a JSONException thrown here propagates out of processIntent.
     */
    protected abstract int handleResponse(final HttpResponse response, final Intent intent, final Bundle resultData) throws JSONException;

    /**
     * Reads the call's parameters from the intent and may copy some into resultData before the
     * request is sent.
     */
    protected abstract RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle resultData) throws MalformedURLException;
}
