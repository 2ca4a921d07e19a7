/*
 * Fetches one page of game search results from the OE server. createIntent stores the keyword and
 * a start timestamp. buildRequest also reads "offset" and "limit" extras, copies offset and
 * timestamp into the result bundle and sends a GET with keyword, offset and limit as query
 * parameters. handleResponse parses a 200 body into an ItemPage stored under "results".
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;
import com.quaravex.android.store.catalog.ItemPage;

import dz.ooredoo.android.app.store.R;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchIntentService extends ApiRequestIntentService
{
    public static final String TAG = SearchIntentService.class.getSimpleName();

    public static Intent createIntent(final Context context, final String keyword, final long startTimestamp)
    {
        final Intent intent = new Intent(context, SearchIntentService.class);
        intent.putExtra("keyword", keyword);
        intent.putExtra("startTimestamp", startTimestamp);
        return intent;
    }

    public SearchIntentService()
    {
        super(TAG);
    }

    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle resultData) throws MalformedURLException
    {
        final String rawKeyword = intent.getStringExtra("keyword");
        final String keyword = Uri.encode(rawKeyword);
        // createIntent sets neither "offset" nor "limit", so unless the caller adds them both
        // default to 0 and are sent as offset=0&limit=0.
        final int offset = intent.getIntExtra("offset", 0);
        final int limit = intent.getIntExtra("limit", 0);
        final long startTimestamp = intent.getLongExtra("startTimestamp", 0);

        // Written before the request runs, so these values sit in resultData next to whatever
        // handleResponse adds.
        resultData.putInt("offset", offset);
        resultData.putLong("startTimestamp", startTimestamp);

        // The keyword was already encoded above, so e.g. "car race" with offset 20 and limit 10
        // gives searchPhrase=car%20race&offset=20&limit=10.
        final URL url = new UrlBuilder(baseUrl).setPath("/api/content/searchGames")
                .setQueryFormat("searchPhrase=%1$s&offset=%2$s&limit=%3$s", keyword, offset, limit).build();

        // Create the request
        final RestRequest request = new RestRequest(url, HttpMethod.GET, true);

        return request;
    }

    @Override
    protected int handleResponse(final HttpResponse response, final Intent intent, final Bundle resultData) throws JSONException
    {
        final int resultCode;
        switch (response.getStatusCode())
        {
            case 200:
                // Success

                // Parse the JSON
                final String responseJson = response.getResponse();
                final JSONObject jsonObject = new JSONObject(responseJson);
                // transfer the items to the result bundle
                final ItemPage itemPage = ItemPage.fromJson(jsonObject, getResources().getBoolean(R.bool.game_isAvailableForDevice_available));
                resultData.putParcelable("results", itemPage);

                resultCode = Activity.RESULT_OK;
                break;

            // Every non-200 status, 204 included, yields 0 and leaves "results" unset.
            default:
                resultCode = 0;
                break;
        }

        return resultCode;
    }
}
