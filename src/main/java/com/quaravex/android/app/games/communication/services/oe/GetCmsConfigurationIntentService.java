package com.quaravex.android.app.games.communication.services.oe;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;

import dz.ooredoo.android.app.store.R;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.cms.dto.CmsHome;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intent service which is responsible for communicating with the API in order to fetch
 * the CMS configuration.
 */
public class GetCmsConfigurationIntentService extends ApiRequestIntentService {
    /**
     * Worker thread name.
     */
    public static final String WORKER_NAME = GetCmsConfigurationIntentService.class.getSimpleName();
    public static final String TAG = WORKER_NAME;

    /**
     * Creates and returns an {@link Intent} that can be used to execute this game store intent
     * service.
     *
     * @param context The context used to create the intent.
     * @return A new instance of {@link Intent} containing all needed values.
     */
    public static Intent buildIntent(final Context context, long startTimestamp) {
        // setup the intent
        final Intent intent = new Intent(context, GetCmsConfigurationIntentService.class);

        // add the extras
        intent.putExtra("startTimestamp", startTimestamp);

        // Only the timestamp is sent along. The request itself takes no parameters.
        return intent;
    }

    /**
     * Default constructor.
     */
    public GetCmsConfigurationIntentService() {
        // The worker thread is named after the simple class name.
        super(GetCmsConfigurationIntentService.WORKER_NAME);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle result) throws MalformedURLException {
        // get all values from the intent
        long startTimestamp = intent.getLongExtra("startTimestamp", 0);

        // transfer the start timestamp from the intent to the result
        result.putLong("startTimestamp", startTimestamp);

        // The URL is fixed, with no query. The same GET is issued for every intent.
        final URL url = new UrlBuilder(baseUrl)
                .setPath("/api/cms")
                .build();

        // generate the request
        return new RestRequest(url, HttpMethod.GET, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int handleResponse(final HttpResponse response, final Intent intent, final Bundle result) throws JSONException {

        // Resources are fetched before the status check, so they are read even on error codes.
        Resources res = getResources();
        // check the status code
        switch (response.getStatusCode()) {
            // Only 200 is parsed. The availability flag comes from a boolean resource and is
            // passed into CmsHome.fromJson.
            case HttpURLConnection.HTTP_OK:
                // get the json string from response
                String responseString = response.getResponse();

                // parse the configuration from the json
                final CmsHome configuration = CmsHome.fromJson(
                        new JSONObject(responseString),
                        res.getBoolean(R.bool.game_isAvailableForDevice_available));

                // add configuration to result
                result.putParcelable("configuration", configuration);

                // signal success
                return -1;

            // Every non-200 status returns 0 and leaves "configuration" unset. Only
            // "startTimestamp" is in the result then.
            default:
                // signal unknown error
                return 0;
        }
    }
}
