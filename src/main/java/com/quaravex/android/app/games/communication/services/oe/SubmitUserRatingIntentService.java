/*
 * Submits a user's score for an article to the OE server. createIntent stores the article ID as a
 * long and the score as an int. buildRequest sends both as form fields in a POST. handleResponse
 * reports RESULT_OK only for 204.
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;

import java.net.MalformedURLException;
import java.net.URL;

public class SubmitUserRatingIntentService extends ApiRequestIntentService
{
    public static final String TAG = SubmitUserRatingIntentService.class.getSimpleName();

    public static Intent createIntent(final Context context, final long articleId, final int score)
    {
        final Intent intent = new Intent(context, SubmitUserRatingIntentService.class);
        intent.putExtra("articleId", articleId);
        intent.putExtra("score", score);
        return intent;
    }

    public SubmitUserRatingIntentService()
    {
        super(TAG);
    }

    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle resultData) throws MalformedURLException
    {
        // Extract request parameters from intent
        final long articleId = intent.getLongExtra("articleId", 0);
        // getLongExtra and getIntExtra both fall back to 0, so an intent lacking these extras
        // sends articleId=0 and score=0 instead of failing.
        final int score = intent.getIntExtra("score", 0);

        // Both values go in the form body, not the path, e.g. article 42 with score 5 sends
        // articleId=42 and score=5.
        final URL url = new UrlBuilder(baseUrl).setPath("/api/wallet/userRating/").build();

        // Create the request
        final RestRequest request = new RestRequest(url, HttpMethod.POST_FORM, false, false).addFormField("articleId", String.valueOf(articleId))
                .addFormField("score", String.valueOf(score));

        return request;
    }

    @Override
    protected int handleResponse(final HttpResponse response, final Intent intent, final Bundle resultData)
    {
        final int resultCode;
        switch (response.getStatusCode())
        {
            // Success is 204 only; any other status, 200 included, yields 0.
            case 204:
                // Success
                resultCode = Activity.RESULT_OK;
                break;

            default:
                resultCode = 0;
                break;
        }

        return resultCode;
    }
}
