/*
 * Posts an external account's JSON to the security API's "/authentication/external" path,
 * authorized by a client access token, and reports the result in a bundle. newIntent packs the
 * token and the account into the intent extras, and processIntent, the override of the
 * TimeoutIntentService hook, reads them back, builds the request, applies the timeouts and runs it
 * through the app's login client. The raw response body always goes into the bundle. Only an HTTP
 * 200 also adds the parsed AuthToken and returns RESULT_OK.
 */
package com.quaravex.android.app.games.communication.services.secapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.games.auth2.AuthToken;
import com.quaravex.android.app.games.auth2.ExternalAccount;
import com.quaravex.android.app.games.communication.services.TimeoutIntentService;
import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.NetworkException;
import com.quaravex.android.http.RequestException;
import com.quaravex.android.http.RestRequest;
import com.quaravex.android.http.TokenRefreshException;
import com.quaravex.android.http.UnauthorizedException;

import dz.ooredoo.android.app.store.R;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authenticates a user at the security API by an external identity and returns the received
 * access token.
 */
public class AuthenticateUserByExternalIdentityIntentService extends TimeoutIntentService {
    public static final String TAG = AuthenticateUserByExternalIdentityIntentService.class.getSimpleName();

    private static final String PARAM_CLIENT_ACCESS_TOKEN = "clientAccessToken";
    /**
     * The keys are private, so newIntent is the way to build an intent carrying both extras that
     * processIntent reads.
     */
    private static final String PARAM_EXTERNAL_IDENTITY_REQUEST = "externalIdentifyRequest";

    public AuthenticateUserByExternalIdentityIntentService() {
        super(TAG);
    }

    /**
     * The account is stored as a Parcelable extra, which is how processIntent reads it back.
     */
    public static Intent newIntent(Context context, String clientAccessToken,
                                   ExternalAccount externalIdentifyRequest) {
        Intent intent = new Intent(context, AuthenticateUserByExternalIdentityIntentService.class);
        intent.putExtra(PARAM_CLIENT_ACCESS_TOKEN, clientAccessToken);
        intent.putExtra(PARAM_EXTERNAL_IDENTITY_REQUEST, externalIdentifyRequest);
        return intent;
    }

    @Override
    protected int processIntent(final Intent intent, Bundle data)
            throws TokenRefreshException, RequestException, NetworkException,
                    UnauthorizedException, InterruptedException, MalformedURLException,
                    JSONException {
        // This initial value is always overwritten by one of the switch branches.
        int res = Activity.RESULT_CANCELED;
        final String clientAccessToken = intent.getStringExtra(PARAM_CLIENT_ACCESS_TOKEN);
        // Both extras must be present, because the account is dereferenced without a check when
        // the body is built.
        final ExternalAccount externalIdentifyRequest =
                intent.getParcelableExtra(PARAM_EXTERNAL_IDENTITY_REQUEST);
        final URL url = new UrlBuilder(getString(R.string.security_api_url))
                .setPath("/authentication/external").build();
        final String body = externalIdentifyRequest.toJson().toString();
        // The token goes out as the Authorization value exactly as given, with no scheme prefix
        // added. Each call gets a fresh random UUID as its correlation id.
        final RestRequest request = new RestRequest(url, HttpMethod.POST_BODY, false, false, false)
                .addHeader("Authorization", clientAccessToken)
                .addHeader("X-MM-CORRELATION-ID", UUID.randomUUID().toString())
                .setBody(body);
        // Timeouts are set before execute so that they apply to this request.
        configureTimeouts(request);

        HttpResponse resp = getApp().getLoginClient().execute(request);
        int statusCode = resp.getStatusCode();
        String rawJson = resp.getResponse();
        // The raw body is stored in both branches, so a caller can inspect an error response too.
        switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
                // If a 200 body is not valid JSON, the JSONException propagates before anything is
                // put into the bundle.
                AuthToken authToken = AuthToken.fromJson(new JSONObject(rawJson));
                data.putString("rawJson", rawJson);
                data.putParcelable("accessToken", authToken);
                res = Activity.RESULT_OK;
                break;
            default:
                data.putString("rawJson", rawJson);
                res = Activity.RESULT_CANCELED;
                break;
        }
        return res;
    }
}
