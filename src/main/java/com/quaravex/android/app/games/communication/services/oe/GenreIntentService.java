/*
 * Loads one genre's content as a GenreDTO. createIntent stores the genre ID and a start timestamp.
 * buildRequest encodes the ID into the path, always asks for games, records offset and timestamp
 * in the parameters bundle, and issues a GET. handleResponse parses a 200 reply under
 * "genreReferenceDTO" and returns a separate code for 404.
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.cms.dto.GenreDTO;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;

import dz.ooredoo.android.app.store.R;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GenreIntentService extends ApiRequestIntentService {

    public static final String TAG = GenreIntentService.class.getSimpleName();

    public static Intent createIntent(final Context context, final String genreId, final long startTimestamp) {
        final Intent intent = new Intent(context, GenreIntentService.class);
        intent.putExtra("genreId", genreId);
        intent.putExtra("startTimestamp", startTimestamp);
        return intent;
    }

    public GenreIntentService() {
        super(TAG);
    }

    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle parameters) throws MalformedURLException {
        // retrieve the parameters
        final String genreId = Uri.encode(intent.getStringExtra("genreId"));
        // createIntent does not set offset or limit, so both are 0 unless the caller puts them on
        // the Intent.
        final int offset = intent.getIntExtra("offset", 0);
        final int limit = intent.getIntExtra("limit", 0);
        final long startTimestamp = intent.getLongExtra("startTimestamp", 0);
        parameters.putInt("offset", offset);
        parameters.putLong("startTimestamp", startTimestamp);
        // build the url
        final URL url = new UrlBuilder(baseUrl)
                .setPath("/api/content/genre/" + genreId)
                .setQueryFormat("inclGames=%1$s&offset=%2$d&limit=%3$d", true, offset, limit)
                .build();
        // and build the request
        return new RestRequest(url, HttpMethod.GET, true);
    }

    @Override
    protected int handleResponse(final HttpResponse httpResponse, final Intent intent, final Bundle result) throws JSONException {
        switch (httpResponse.getStatusCode()) {
            case 200:
                final String responseString = httpResponse.getResponse();
                final boolean isAvailableForDevice = getResources().getBoolean(R.bool.game_isAvailableForDevice_available);
                final GenreDTO genreReferenceDTO = GenreDTO.fromJson(new JSONObject(responseString), isAvailableForDevice);
                result.putParcelable("genreReferenceDTO", genreReferenceDTO);
                return -1;
            // A 404 returns 1, kept apart from the 0 used for every other non-200 status.
            case 404:
                return 1;
            default:
                return 0;
        }
    }

}
