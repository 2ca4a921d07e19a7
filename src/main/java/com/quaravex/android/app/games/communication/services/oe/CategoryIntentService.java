/*
 * Loads one content category, optionally with its games and prices, as a Teaser. createIntent
 * stores the category ID, the inclusion flags and a start timestamp. buildRequest reads those
 * values plus offset and limit, records the ID, offset and timestamp in the parameters bundle, and
 * issues a GET. handleResponse parses a 200 body into a Teaser stored under "category".
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;
import com.quaravex.android.store.catalog.Teaser;

import dz.ooredoo.android.app.store.R;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryIntentService extends ApiRequestIntentService {

    public static final String TAG = CategoryIntentService.class.getSimpleName();

    public static Intent createIntent(final Context context, final long categoryId, final boolean includeGames, final boolean inclPrice, final long startTimestamp) {
        final Intent intent = new Intent(context, CategoryIntentService.class);
        intent.putExtra("categoryId", categoryId);
        intent.putExtra("includeGames", includeGames);
        intent.putExtra("inclPrice", inclPrice);
        intent.putExtra("startTimestamp", startTimestamp);
        return intent;
    }

    public CategoryIntentService() {
        super(TAG);
    }

    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle parameters) throws MalformedURLException {
        // retrieve the parameters
        final long categoryId = intent.getLongExtra("categoryId", 0);
        // createIntent never sets offset or limit, so both are 0 unless the caller adds those
        // extras to the Intent itself.
        final int offset = intent.getIntExtra("offset", 0);
        final int limit = intent.getIntExtra("limit", 0);
        final long startTimestamp = intent.getLongExtra("startTimestamp", 0);
        final boolean includeGames = intent.getBooleanExtra("includeGames", true);
        final boolean inclPrice = intent.getBooleanExtra("inclPrice", true);
        // Only the ID, offset and timestamp are copied into parameters; limit and the inclusion
        // flags are not.
        parameters.putLong("categoryId", categoryId);
        parameters.putInt("offset", offset);
        parameters.putLong("startTimestamp", startTimestamp);
        // build the url
        final URL url = new UrlBuilder(baseUrl)
                .setPath("/api/content/category/" + categoryId)
                .setQueryFormat("inclGames=%1$b&inclPrice=%2$b&offset=%3$d&limit=%4$d", includeGames, inclPrice, offset, limit)
                .build();
        // and build the request
        return new RestRequest(url, HttpMethod.GET, true);
    }

    @Override
    protected int handleResponse(final HttpResponse httpResponse, final Intent intent, final Bundle result) throws JSONException {
        switch (httpResponse.getStatusCode()) {
            case 200:
                final String responseString = httpResponse.getResponse();
                // This availability resource is handed to Teaser.fromJson, so parsing follows the
                // build configuration. Any non-200 status returns 0 and stores no category.
                final boolean isAvailableForDevice = getResources().getBoolean(R.bool.game_isAvailableForDevice_available);
                final Teaser category = Teaser.fromJson(new JSONObject(responseString), isAvailableForDevice);
                result.putParcelable("category", category);
                return -1;
            default:
                return 0;
        }
    }

}
