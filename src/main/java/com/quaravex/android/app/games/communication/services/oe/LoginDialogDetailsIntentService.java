/*
 * Fetches the details for a login dialog, tagged with the app's client type. createIntent attaches
 * no extras. buildRequest sends a GET on a fixed path whose only query value is Constants.appType.
 * On 200, handleResponse parses the body into LoginDialogDetails, stores it and returns -1. Every
 * other status returns 0 and stores nothing.
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.games.config.Constants;
import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;
import com.quaravex.android.config.dto.LoginDialogDetails;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialogDetailsIntentService extends ApiRequestIntentService {

    public static final String TAG = LoginDialogDetailsIntentService.class.getSimpleName();

    private static final String BUNDLE_LOGIN_DIALOG_DETAILS = "loginDialogDetails";

    public static Intent createIntent(final Context context) {
        return new Intent(context, LoginDialogDetailsIntentService.class);
    }

    public LoginDialogDetailsIntentService() {
        super(TAG);
    }

    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle bundle) throws MalformedURLException {
        // %1$s formats appType through toString. For an enum that does not override toString, this
        // matches the name() call PaymentIntentService uses for the same value.
        final URL url = new UrlBuilder(baseUrl)
                .setPath("/api/loginDialogDetails")
                .setQueryFormat("clientType=%1$s", Constants.appType)
                .build();

        return new RestRequest(url, HttpMethod.GET, false);
    }

    @Override
    protected int handleResponse(final HttpResponse response, final Intent intent, final Bundle bundle) throws JSONException {
        final int errorStatus;

        switch (response.getStatusCode()) {
            case HttpURLConnection.HTTP_OK: {
                final String responseString = response.getResponse();
                // A body that is not a JSON object throws JSONException out of the method before
                // the bundle is touched.
                final JSONObject jsonObject = new JSONObject(responseString);
                final LoginDialogDetails loginDialogDetails = LoginDialogDetails.fromJson(jsonObject);
                bundle.putParcelable(BUNDLE_LOGIN_DIALOG_DETAILS, loginDialogDetails);
                errorStatus = -1;
                break;
            }
            // Other statuses, including 204, return 0.
            default:
                errorStatus = 0;
                break;
        }

        return errorStatus;
    }

}
