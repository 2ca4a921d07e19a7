/*
 * Registers the device's push registration token with the OE server. createIntent stores the token
 * as "registrationId". buildRequest copies it into the result bundle and places it in the path of
 * a GET request. handleResponse reports success only for 204.
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;

import java.net.MalformedURLException;
import java.net.URL;

public class SendGcmRegistrationIdIntentService extends ApiRequestIntentService
{
    public static final String TAG = SendGcmRegistrationIdIntentService.class.getSimpleName();

    public static Intent createIntent(final Context context, final String gcmRegistrationToken)
    {
        final Intent intent = new Intent(context, SendGcmRegistrationIdIntentService.class);
        intent.putExtra("registrationId", gcmRegistrationToken);
        return intent;
    }

    public SendGcmRegistrationIdIntentService()
    {
        super(TAG);
    }

    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle resultData) throws MalformedURLException
    {
        final String registrationId = intent.getStringExtra("registrationId");
        // Copied into resultData before the request is sent, so the token is there alongside
        // whatever result code follows.
        resultData.putString("registrationId", registrationId);

        // The token fills the %1$s placeholder, e.g. token abc gives the path
        // /api/notification/register/abc.
        final URL url = new UrlBuilder(baseUrl).setPathFormat("/api/notification/register/%1$s", registrationId).build();

        // Create the request
        final RestRequest request = new RestRequest(url, HttpMethod.GET, false, false);

        return request;
    }

    @Override
    protected int handleResponse(final HttpResponse response, final Intent intent, final Bundle resultData)
    {
        final int resultCode;
        switch (response.getStatusCode())
        {
            // Success is signalled only by 204; a 200 falls through to the default and yields 0.
            case 204:
                // Success
                resultCode = Activity.RESULT_OK;
                break;

            default:
                resultCode = 0;
                break;
        }

        return resultCode;
    }
}
