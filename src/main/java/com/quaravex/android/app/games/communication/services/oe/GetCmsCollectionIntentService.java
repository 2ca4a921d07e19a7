package com.quaravex.android.app.games.communication.services.oe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.games.model.DisplayMode;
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
 * a certain CMS Collection.
 */
public class GetCmsCollectionIntentService extends ApiRequestIntentService {
    /**
     * Worker thread name.
     */
    public static final String WORKER_NAME = GetCmsCollectionIntentService.class.getSimpleName();
    public static final String TAG = WORKER_NAME;

    /**
     * Delegates with a start timestamp of 0, so the receiver gets 0 back in "startTimestamp".
     */
    public static Intent buildIntent(final Context context, final long collectionId, final DisplayMode displayMode) {
        return buildIntent(context, collectionId, displayMode, 0);
    }

    /**
     * Creates and returns an {@link Intent} that can be used to execute this game store intent
     * service.
     *
     * @param context The context used to create the intent.
     * @return A new instance of {@link Intent} containing all needed values.
     */
    public static Intent buildIntent(final Context context, final long collectionId, final DisplayMode displayMode, long startTimestamp) {
        // setup the intent
        final Intent intent = new Intent(context, GetCmsCollectionIntentService.class);

        // add the extras
        intent.putExtra("collectionId", collectionId);
        // The display mode travels as its constant name string. A null displayMode throws
        // NullPointerException here, before any intent is returned.
        intent.putExtra("collectionTypeName", displayMode.name());
        // This value is not sent to the server. buildRequest copies it into the result so the
        // receiver can pair the answer with the call that started it.
        intent.putExtra("startTimestamp", startTimestamp);

        return intent;
    }

    /**
     * Default constructor.
     */
    public GetCmsCollectionIntentService() {
        // The worker thread is named after the simple class name.
        super(GetCmsCollectionIntentService.WORKER_NAME);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle result) throws MalformedURLException {
        // get all values from the intent
        final long collectionId = intent.getLongExtra("collectionId", 0);
        // No buildIntent overload here puts "offset" or "limit", so unless a caller adds them both
        // read 0. The query then carries offset=0&limit=0.
        final int offset = intent.getIntExtra("offset", 0);
        final int limit = intent.getIntExtra("limit", 0);
        long startTimestamp = intent.getLongExtra("startTimestamp", 0);

        // The collection type name is passed through unchanged. It is null when the extra is
        // absent.
        result.putString("collectionTypeName", intent.getStringExtra("collectionTypeName"));
        result.putInt("offset", offset);
        result.putLong("startTimestamp", startTimestamp);

        // For collectionId 42 with offset 0 and limit 0, the path is /api/cms/collection/42 and
        // the query is offset=0&limit=0.
        final URL url = new UrlBuilder(baseUrl)
                .setPathFormat("/api/cms/collection/%1$d", collectionId)
                .setQueryFormat("offset=%1$d&limit=%2$d", offset, limit)
                .build();

        // generate the request
        return new RestRequest(url, HttpMethod.GET, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int handleResponse(final HttpResponse response, final Intent intent, final Bundle result) throws JSONException {
        // check the status code
        switch (response.getStatusCode()) {
            // A body that is not a JSON object makes the JSONObject constructor throw
            // JSONException. That exception leaves this method instead of returning 0.
            case HttpURLConnection.HTTP_OK:
                // get the json string from response
                String responseString = response.getResponse();

                // get the collection for the given id
                final CmsCollection collection = CmsCollection.fromJson(
                        new JSONObject(responseString),
                        getResources().getBoolean(R.bool.game_isAvailableForDevice_available));

                // add all values to result
                result.putParcelable("collection", collection);

                // signal success
                return -1;

            // Any other status, including other 2xx codes, returns 0, and no "collection" is put
            // in the result.
            default:
                // signal unknown error
                return 0;
        }
    }
}
