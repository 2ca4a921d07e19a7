/*
 * Looks up the rating for one article and reports the outcome as a status-specific result code.
 * createIntent stores the article id and a caller-supplied start timestamp as long extras.
 * buildRequest copies the timestamp into the bundle and sends a GET whose last path segment is the
 * article id. handleResponse maps 200 to 2, after storing the body parsed as an int, and 204 to 3,
 * 404 to 4 and any other status to 0.
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class GetUserRatingIntentService extends ApiRequestIntentService {

    public static final String TAG = GetUserRatingIntentService.class.getSimpleName();

    private static final String EXTRA_ARTICLE_ID = "articleId";
    private static final String EXTRA_START_TIMESTAMP = "startTimestamp";

    /**
     * The intent key and this bundle key hold the same string but are separate constants, one for
     * reading the intent and one for writing the bundle.
     */
    private static final String BUNDLE_START_TIMESTAMP = "startTimestamp";

    /**
     * The key is protected, so subclasses and classes in this package can read the rating from the
     * bundle.
     */
    protected static final String BUNDLE_GAME_RATING = "gameRating";

    public static Intent createIntent(final Context context, final long articleId, final long startTimestamp) {
        final Intent intent = new Intent(context, GetUserRatingIntentService.class);
        intent.putExtra(EXTRA_ARTICLE_ID, articleId);
        intent.putExtra(EXTRA_START_TIMESTAMP, startTimestamp);
        return intent;
    }

    public GetUserRatingIntentService() {
        super(TAG);
    }

    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle bundle)
            throws MalformedURLException {
        // Missing extras default to 0L, so an absent article id makes the path
        // "/api/wallet/userRating/0".
        final long articleId = intent.getLongExtra(EXTRA_ARTICLE_ID, 0L);
        final long startTimestamp = intent.getLongExtra(EXTRA_START_TIMESTAMP, 0L);

        // The timestamp is written while the request is built, so none of the status branches in
        // handleResponse needs to set it.
        bundle.putLong(BUNDLE_START_TIMESTAMP, startTimestamp);

        final URL url = new UrlBuilder(baseUrl)
                .setPath("/api/wallet/userRating/" + articleId)
                .build();
        return new RestRequest(url, HttpMethod.GET, false, false);
    }

    @Override
    protected int handleResponse(final HttpResponse response, final Intent intent, final Bundle bundle) {
        final int resultCode;

        switch (response.getStatusCode()) {
            case HttpURLConnection.HTTP_OK:
                // The body must be a bare integer such as "4". Integer.parseInt throws the
                // unchecked NumberFormatException for anything else, such as JSON, surrounding
                // spaces or an empty body.
                bundle.putInt(BUNDLE_GAME_RATING, Integer.parseInt(response.getResponse()));
                resultCode = 2;
                break;
            // The 204 and 404 branches only choose a code; they store no rating.
            case HttpURLConnection.HTTP_NO_CONTENT:
                resultCode = 3;
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                resultCode = 4;
                break;
            default:
                resultCode = 0;
                break;
        }

        return resultCode;
    }

}
