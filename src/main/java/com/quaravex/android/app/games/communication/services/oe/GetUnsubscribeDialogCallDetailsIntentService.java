/*
 * Requests the call details for an unsubscribe dialog and returns them as a parsed
 * RestCallDetails. The request needs no input: createIntent only targets this service, and
 * buildRequest builds a GET on a fixed purchase path with no query. On 200, handleResponse parses
 * the body into RestCallDetails, stores it under the bundle key and returns -1. Every other status
 * returns 0.
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;
import com.quaravex.android.config.dto.RestCallDetails;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUnsubscribeDialogCallDetailsIntentService extends ApiRequestIntentService {

    public static final String TAG = GetUnsubscribeDialogCallDetailsIntentService.class.getSimpleName();

    private static final String BUNDLE_REST_CALL_DETAILS = "restCallDetails";

    /**
     * No extras are attached, which is why buildRequest never reads the intent.
     */
    public static Intent createIntent(final Context context) {
        return new Intent(context, GetUnsubscribeDialogCallDetailsIntentService.class);
    }

    public GetUnsubscribeDialogCallDetailsIntentService() {
        super(TAG);
    }

    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle bundle) throws MalformedURLException {
        final URL url = new UrlBuilder(baseUrl)
                .setPath("/api/purchase/unsubscribeDialogCallDetails")
                .build();
        return new RestRequest(url, HttpMethod.GET, false);
    }

    @Override
    protected int handleResponse(final HttpResponse response, final Intent intent, final Bundle bundle)
            throws JSONException {
        final int errorStatus;

        switch (response.getStatusCode()) {
            case HttpURLConnection.HTTP_OK: {
                final String responseString = response.getResponse();
                // A body that is not a JSON object throws JSONException out of handleResponse
                // before anything is stored.
                final JSONObject jsonObject = new JSONObject(responseString);
                final RestCallDetails restCallDetails = RestCallDetails.fromJson(jsonObject, true);
                bundle.putParcelable(BUNDLE_REST_CALL_DETAILS, restCallDetails);
                errorStatus = -1;
                break;
            }
            // Any non-200 status, including 204, returns 0 with no RestCallDetails in the bundle.
            default:
                errorStatus = 0;
                break;
        }

        return errorStatus;
    }
}
