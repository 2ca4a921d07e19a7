/*
 * Ends the session on the server with a GET on /api/logout. createIntent attaches no extras and
 * buildRequest ignores the intent. handleResponse writes nothing to the bundle. It returns -1 only
 * for 204 No Content and 0 for every other status.
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LogoutIntentService extends ApiRequestIntentService {

    public static final String TAG = LogoutIntentService.class.getSimpleName();

    public static Intent createIntent(final Context context) {
        return new Intent(context, LogoutIntentService.class);
    }

    public LogoutIntentService() {
        super(TAG);
    }

    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle bundle) throws MalformedURLException {
        final URL url = new UrlBuilder(baseUrl)
                .setPath("/api/logout")
                .build();
        return new RestRequest(url, HttpMethod.GET, false, false, false).setPriority(true);
    }

    @Override
    protected int handleResponse(final HttpResponse response, final Intent intent, final Bundle bundle) {
        final int errorStatus;

        switch (response.getStatusCode()) {
            // Success requires exactly 204; a 200 reply, even with a body, is reported as 0.
            case HttpURLConnection.HTTP_NO_CONTENT:
                errorStatus = -1;
                break;
            default:
                errorStatus = 0;
                break;
        }

        return errorStatus;
    }

}
