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
import com.quaravex.android.cms.dto.CmsCollection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intent service which is responsible for communicating with the API in order to fetch
 * the CMS navigation collection.
 */
public class GetCmsNavigationIntentService extends ApiRequestIntentService {
    /**
     * Worker thread name.
     */
    public static final String WORKER_NAME = GetCmsNavigationIntentService.class.getSimpleName();
    public static final String TAG = WORKER_NAME;

    /**
     * Creates and returns an {@link Intent} that can be used to execute this game store intent
     * service.
     *
     * @param context The context used to create the intent.
     * @return A new instance of {@link Intent} containing all needed values.
     */
    public static Intent buildIntent(final Context context, final long startTimestamp) {
        // setup the intent
        final Intent intent = new Intent(context, GetCmsNavigationIntentService.class);

        // add the extras
        intent.putExtra("startTimestamp", startTimestamp);

        // Only the timestamp is sent along. The navigation request takes no parameters.
        return intent;
    }

    /**
     * Default constructor.
     */
    public GetCmsNavigationIntentService() {
        // The worker thread is named after the simple class name.
        super(GetCmsNavigationIntentService.WORKER_NAME);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle result) throws MalformedURLException {
        // get all values from the intent
        final long startTimestamp = intent.getLongExtra("startTimestamp", 0);

        // This is echoed into the result so the receiver can match the reply to its request. An
        // intent without the extra yields 0.
        result.putLong("startTimestamp", startTimestamp);

        // The path is fixed, with no query, so every call fetches the same navigation collection.
        final URL url = new UrlBuilder(baseUrl)
                .setPath("/api/cms/navigation")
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
            // The body is parsed with CmsCollection, as in GetCmsCollectionIntentService, and
            // stored under the same "collection" key.
            case HttpURLConnection.HTTP_OK:
                // get the json string from response
                String responseString = response.getResponse();

                // parse the navigation collection from the json
                final CmsCollection collection = CmsCollection.fromJson(
                        new JSONObject(responseString),
                        res.getBoolean(R.bool.game_isAvailableForDevice_available));

                // add all values to result
                result.putParcelable("collection", collection);

                // signal success
                return -1;

            // Any status other than 200 returns 0 without a "collection" entry.
            default:
                // signal unknown error
                return 0;
        }
    }
}
