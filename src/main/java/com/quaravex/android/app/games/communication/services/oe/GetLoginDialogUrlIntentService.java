package com.quaravex.android.app.games.communication.services.oe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import com.quaravex.android.app.games.config.Constants;
import com.quaravex.android.app.games.utils.url.UrlBuilder;

/**
 * Intent service which is responsible for communicating with the API in order to fetch
 * the login dialog URL from the API.
 */
public class GetLoginDialogUrlIntentService extends ApiRequestIntentService {
    /**
     * Worker thread name.
     */
    public static final String WORKER_NAME = GetLoginDialogUrlIntentService.class.getSimpleName();
    public static final String TAG = WORKER_NAME;

    /**
     * Creates and returns an {@link Intent} that can be used to execute this game store intent
     * service.
     *
     * @param context The context used to create the intent.
     * @return A new instance of {@link Intent} containing all needed values.
     */
    public static Intent buildIntent(final Context context) {
        // return a new intent instance
        return new Intent(context, GetLoginDialogUrlIntentService.class);
    }

    /**
     * Default constructor.
     */
    public GetLoginDialogUrlIntentService() {
        // The worker thread is named after the simple class name.
        super(GetLoginDialogUrlIntentService.WORKER_NAME);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle result) throws MalformedURLException {
        // The request carries only clientType. The intent has no extras.
        final URL url = new UrlBuilder(baseUrl)
                .setPath("/api/getLoginDialogUrl")
                .setQueryFormat("clientType=%1$s", Constants.appType)
                .build();

        // Unlike the content requests, the third constructor argument here is false.
        return new RestRequest(url, HttpMethod.GET, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int handleResponse(final HttpResponse response, final Intent intent, final Bundle result) {
        // check the status code
        switch (response.getStatusCode()) {
            // Every double quote is removed, including quotes inside the value. A body of "abc"
            // with its surrounding quotes becomes abc.
            case HttpURLConnection.HTTP_OK:
                // store the login dialog url
                result.putString("loginDialogUrl", response.getResponse().replaceAll("\"", ""));

                // signal success
                return -1;

            // Any status other than 200 returns 0 and sets no "loginDialogUrl".
            default:
                // signal unknown error
                return 0;
        }
    }
}
