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
import com.quaravex.android.store.catalog.Game;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intent service which is responsible for communicating with the API in order to fetch
 * the details of a certain game.
 */
public class GetGameDetailsIntentService extends ApiRequestIntentService {
    /**
     * Worker thread name.
     */
    public static final String WORKER_NAME = GetGameDetailsIntentService.class.getSimpleName();
    public static final String TAG = WORKER_NAME;

    /**
     * Creates and returns an {@link Intent} that can be used to execute this game store intent
     * service.
     *
     * @param context The context used to create the intent.
     * @param id      The id of the game to fetch.
     * @return A new instance of {@link Intent} containing all needed values.
     */
    public static Intent buildIntent(final Context context, final long id) {
        // The short form turns artworks off, sends 0 for both screenshot sizes, excludes
        // non-available games and uses timestamp 0.
        return GetGameDetailsIntentService.buildIntent(context, id, false, 0, 0, false, 0);
    }

    /**
     * Creates and returns an {@link Intent} that can be used to execute this game store intent
     * service.
     *
     * @param context              The context used to create the intent.
     * @param id                   The id of the game to fetch.
     * @param addArtworks          A value indicating whether the artworks of the game should be
     *                             included.
     * @param screenshotWidth      The desired width of included screenshots.
     * @param screenshotHeight     The desired height of included screenshots.
     * @param includeNotAvailable  A value indicating whether non-available games should be
     *                             included.
     * @param startTimestamp       The start timestamp, passed back with the result.
     * @return A new instance of {@link Intent} containing all needed values.
     */
    public static Intent buildIntent(final Context context,
                                     final long id,
                                     final boolean addArtworks,
                                     final int screenshotWidth,
                                     final int screenshotHeight,
                                     final boolean includeNotAvailable,
                                     final long startTimestamp) {
        // setup the intent
        final Intent intent = new Intent(context, GetGameDetailsIntentService.class);

        // add the extras
        intent.putExtra("id", id);
        // Every intent built here sets this. The true default in buildRequest only matters for
        // intents created elsewhere.
        intent.putExtra("addArtworks", addArtworks);
        intent.putExtra("screenshotWidth", screenshotWidth);
        intent.putExtra("screenshotHeight", screenshotHeight);
        // The extra key is "inclNonAvailable", not the parameter name. buildRequest must read the
        // same key.
        intent.putExtra("inclNonAvailable", includeNotAvailable);
        intent.putExtra("startTimestamp", startTimestamp);

        return intent;
    }

    /**
     * Default constructor.
     */
    public GetGameDetailsIntentService() {
        // The worker thread is named after the simple class name.
        super(GetGameDetailsIntentService.WORKER_NAME);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle result) throws MalformedURLException {
        // get all values from the intent
        final long id = intent.getLongExtra("id", 0);

        // The fallback is true, while the short buildIntent passes false. Which one applies
        // depends on whether the extra exists.
        final boolean addArtworks = intent.getBooleanExtra("addArtworks", true);
        final int screenshotWidth = intent.getIntExtra("screenshotWidth", 0);
        final int screenshotHeight = intent.getIntExtra("screenshotHeight", 0);
        final boolean inclNonAvailable = intent.getBooleanExtra("inclNonAvailable", false);
        final long startTimestamp = intent.getLongExtra("startTimestamp", 0);

        // Only the timestamp is echoed. The requested id is not put in the result.
        result.putLong("startTimestamp", startTimestamp);

        // %1$s formats the long id in decimal. For id 42, false, 320, 480 and false, the path is
        // /api/content/game/42. The query is
        // addArtworks=false&screenshotWidth=320&screenshotHeight=480&inclNonAvailable=false&clientType=...
        final URL url = new UrlBuilder(baseUrl)
                .setPathFormat("/api/content/game/%1$s", id)
                .setQueryFormat("addArtworks=%1$b&screenshotWidth=%2$d&screenshotHeight=%3$d&inclNonAvailable=%4$b&clientType=%5$s", addArtworks, screenshotWidth, screenshotHeight, inclNonAvailable, Constants.appType)
                .build();

        // build and return the request
        return new RestRequest(url, HttpMethod.GET, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int handleResponse(final HttpResponse response, final Intent intent, final Bundle result) throws JSONException {
        // set the result status indicating how to handle the intent returned by broadcast
        final int statusCode = response.getStatusCode();

        // check the status code
        Resources res = getResources();
        // Return codes: -1 for success, 1 for not found, 0 for anything else.
        switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
                // get the json string from response
                final String responseString = response.getResponse();

                // get the game information from the json
                final Game gameInformation = Game.fromJson(
                        new JSONObject(responseString),
                        res.getBoolean(R.bool.game_isAvailableForDevice_available));

                // add all values to result
                result.putParcelable("gameInformation", gameInformation);

                // signal success
                return -1;

            // A 404 is reported apart from other failures as 1, and no "gameInformation" is added.
            case HttpURLConnection.HTTP_NOT_FOUND:
                // signal article does not exist
                return 1;

            // Any status other than 200 or 404 returns 0.
            default:
                // signal unknown error
                return 0;
        }
    }
}
