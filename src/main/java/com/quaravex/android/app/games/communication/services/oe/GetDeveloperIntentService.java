package com.quaravex.android.app.games.communication.services.oe;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;

import dz.ooredoo.android.app.store.R;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import com.quaravex.android.app.games.config.Constants;
import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.store.catalog.Developer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intent service which is responsible for communicating with the API in order to fetch
 * a certain developer information.
 */
public class GetDeveloperIntentService extends ApiRequestIntentService {
    /**
     * Worker thread name.
     */
    public static final String WORKER_NAME = GetDeveloperIntentService.class.getName();
    public static final String TAG = WORKER_NAME;

    /**
     * Creates and returns an {@link Intent} that can be used to execute this game store intent
     * service.
     *
     * @param context             The context used to create the intent.
     * @param name                The name of the developer for which information should be
     *                            fetched.
     * @param exclArticleIds      The ids of articles to be excluded from fetched information.
     * @param inclPrice           A value indicating whether a price should be fetched for each
     *                            article.
     * @param startTimestamp      The start timestamp, passed back with the result.
     * @return A new instance of {@link Intent} containing all needed values.
     */
    public static Intent buildIntent(final Context context,
                                     final String name,
                                     final long[] exclArticleIds,
                                     final boolean inclPrice,
                                     final long startTimestamp) {
        // setup the intent
        final Intent intent = new Intent(context, GetDeveloperIntentService.class);

        // add the extras
        intent.putExtra("name", name);
        // A null array is accepted. buildRequest then adds no exclArticleIds parameters.
        intent.putExtra("exclArticleIds", exclArticleIds);
        // Always set here. The true default in buildRequest only applies to intents built without
        // this method.
        intent.putExtra("inclPrice", inclPrice);
        // This is echoed back in the result and never sent to the server.
        intent.putExtra("startTimestamp", startTimestamp);

        return intent;
    }

    /**
     * Default constructor.
     */
    public GetDeveloperIntentService() {
        // Unlike most services here, WORKER_NAME uses the fully qualified class name, so that is
        // the thread name.
        super(GetDeveloperIntentService.WORKER_NAME);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle result) throws MalformedURLException {
        // get all values from the intent
        final String name = Uri.encode(intent.getStringExtra("name"));

        // A repeated query parameter is built, one per id. Each entry ends with "&" so the block
        // can be put straight before "offset".
        final long[] exclArticleIds = intent.getLongArrayExtra("exclArticleIds");
        final StringBuilder exclArticleIdsString = new StringBuilder();
        if (exclArticleIds != null) {
            for (final long exclArticleId : exclArticleIds) {
                // Locale.US keeps the ids as ASCII digits whatever the device locale.
                exclArticleIdsString.append(String.format(Locale.US, "exclArticleIds=%1$d&", exclArticleId));
            }
        }
        // The fallback is true, so an intent lacking the extra asks for prices.
        final boolean inclPrice = intent.getBooleanExtra("inclPrice", true);
        final int offset = intent.getIntExtra("offset", 0);
        // No buildIntent here sets "offset" or "limit", so both read 0 unless a caller adds them.
        final int limit = intent.getIntExtra("limit", 0);
        final long startTimestamp = intent.getLongExtra("startTimestamp", 0);

        // The result carries the URL-encoded name, not the raw one.
        result.putString("name", name);
        result.putInt("offset", offset);
        result.putLong("startTimestamp", startTimestamp);

        // For name "Foo Bar", ids {5, 7}, offset 0, limit 0 and inclPrice true, the path is
        // /api/content/developer/Foo%20Bar. The query is
        // exclArticleIds=5&exclArticleIds=7&offset=0&limit=0&clientType=...&inclPrice=true. With
        // no ids, it starts at offset.
        final URL url = new UrlBuilder(baseUrl)
                .setPathFormat("/api/content/developer/%1$s", name)
                .setQueryFormat("%1$soffset=%2$d&limit=%3$d&clientType=%4$s&inclPrice=%5$b", exclArticleIdsString.toString(), offset, limit, Constants.appType, inclPrice)
                .build();

        // build the request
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
        // Only 200 produces a "developer" entry.
        switch (statusCode) {
            // A body that is not a JSON object throws JSONException out of this method.
            case HttpURLConnection.HTTP_OK:
                // get the json string from response
                final String responseString = response.getResponse();

                // parse the developer information from the json
                final Developer developer = Developer.fromJson(
                        new JSONObject(responseString),
                        res.getBoolean(R.bool.game_isAvailableForDevice_available));

                // add all values to result
                result.putParcelable("developer", developer);

                // signal success
                return -1;

            // Any other status returns 0 and leaves "developer" unset.
            default:
                // signal unknown error
                return 0;
        }
    }
}
