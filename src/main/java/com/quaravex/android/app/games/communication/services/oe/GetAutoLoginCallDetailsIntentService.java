/*
 * Fetches the call details needed for auto-login. The Intent carries no extras. buildRequest GETs
 * a fixed path whose only query parameter is the client type. handleResponse parses a 200 reply
 * into a RestCallDetails, stored under "restCallDetails"; this is the same type
 * AutoLoginIntentService reads its base URL, path and access token from. Every other status
 * returns 0.
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.games.config.Constants;
import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.config.dto.RestCallDetails;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;

import dz.ooredoo.android.app.store.R;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAutoLoginCallDetailsIntentService extends ApiRequestIntentService {

    public static final String TAG = GetAutoLoginCallDetailsIntentService.class.getSimpleName();

    public static Intent createIntent(final Context context) {
        return new Intent(context, GetAutoLoginCallDetailsIntentService.class);
    }

    public GetAutoLoginCallDetailsIntentService() {
        super(TAG);
    }

    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle parameters) throws MalformedURLException {
        // build the url
        final URL url = new UrlBuilder(baseUrl)
                .setPath("/api/getAutoLoginCallDetails")
                .setQueryFormat("clientType=%1$s", Constants.appType)
                .build();
        // and build the request
        return new RestRequest(url,  HttpMethod.GET, false);
    }

    @Override
    protected int handleResponse(final HttpResponse httpResponse, final Intent intent, final Bundle result) throws JSONException {
        switch (httpResponse.getStatusCode()) {
            case 200:
                final String responseString = httpResponse.getResponse();
                // The access-token resource flag is handed to RestCallDetails.fromJson, so what
                // gets parsed depends on the build configuration as well as on the body. A body
                // that is not JSON throws a JSONException.
                final boolean isAccessTokenAvailable = getResources().getBoolean(R.bool.restCallDetails_accessToken_available);
                final RestCallDetails restCallDetails = RestCallDetails.fromJson(new JSONObject(responseString), isAccessTokenAvailable);
                result.putParcelable("restCallDetails", restCallDetails);
                return -1;
            default:
                return 0;
        }
    }

}
