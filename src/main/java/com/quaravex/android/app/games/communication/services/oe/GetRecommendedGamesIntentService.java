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

import com.quaravex.android.app.games.config.Constants;
import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.recommendations.GameRecommendations;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intent service which is responsible for communicating with the API in order to fetch
 * game recommendations for a given article id.
 */
public class GetRecommendedGamesIntentService extends ApiRequestIntentService {
    /**
     * Worker thread name.
     */
    public static final String WORKER_NAME = GetRecommendedGamesIntentService.class.getName();
    public static final String TAG = WORKER_NAME;

    /**
     * Creates and returns an {@link Intent} that can be used to execute this game store intent
     * service.
     *
     * @param context        The context used to create the intent.
     * @param id             The id of the article for which recommendations should be fetched.
     * @param inclPrice      A value indicating whether prices should be included in the request.
     * @param startTimestamp The start timestamp, passed back with the result.
     * @return A new instance of {@link Intent} containing all needed values.
     */
    public static Intent buildIntent(final Context context, final long id, final boolean inclPrice, final long startTimestamp) {
        // setup the intent
        final Intent intent = new Intent(context, GetRecommendedGamesIntentService.class);

        // add the extras
        intent.putExtra("id", id);
        // Always set here. The true default in buildRequest only applies when the extra is
        // missing.
        intent.putExtra("inclPrice", inclPrice);
        // This is echoed back in the result and never sent to the server.
        intent.putExtra("startTimestamp", startTimestamp);

        return intent;
    }

    /**
     * Default constructor.
     */
    public GetRecommendedGamesIntentService() {
        // WORKER_NAME uses getName, so the thread gets the fully qualified class name.
        super(GetRecommendedGamesIntentService.WORKER_NAME);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle result) throws MalformedURLException {
        // get all values from the intent
        final long id = intent.getLongExtra("id", 0);
        // The fallback is true, so an intent without the extra asks for prices.
        final boolean inclPrice = intent.getBooleanExtra("inclPrice", true);
        final int offset = intent.getIntExtra("offset", 0);
        // No buildIntent here sets "offset" or "limit", so both read 0 unless a caller adds them.
        final int limit = intent.getIntExtra("limit", 0);
        final long startTimestamp = intent.getLongExtra("startTimestamp", 0);

        // The id is echoed so the receiver can tell which article the recommendations belong to.
        result.putLong("id", id);
        result.putInt("offset", offset);
        result.putLong("startTimestamp", startTimestamp);

        // For id 42, offset 0, limit 0 and inclPrice false, the path is
        // /api/content/recommendedGames/42. The query is
        // offset=0&limit=0&clientType=...&inclPrice=false.
        final URL url = new UrlBuilder(baseUrl)
                .setPathFormat("/api/content/recommendedGames/%1$s", id)
                .setQueryFormat("offset=%1$d&limit=%2$d&clientType=%3$s&inclPrice=%4$b", offset, limit, Constants.appType, inclPrice)
                .build();

        // build and return the request
        return new RestRequest(url, HttpMethod.GET, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int handleResponse(final HttpResponse response, final Intent intent, final Bundle result) throws JSONException {
        // check the status code
        Resources res = getResources();
        // Resources are fetched before the status check, so they are read even on failure.
        switch (response.getStatusCode()) {
            // A body that is not a JSON object throws JSONException out of this method.
            case HttpURLConnection.HTTP_OK:
                // get the json string
                final String responseString = response.getResponse();

                // convert json string to json game recommendation object
                final GameRecommendations gameRecommendations = GameRecommendations.fromJson(
                        new JSONObject(responseString),
                        res.getBoolean(R.bool.game_isAvailableForDevice_available));

                // add the recommendations to the result
                result.putParcelable("recommendation", gameRecommendations);

                // signal success
                return -1;

            // Any status other than 200 returns 0 and sets no "recommendation".
            default:
                // signal unknown error
                return 0;
        }
    }
}
