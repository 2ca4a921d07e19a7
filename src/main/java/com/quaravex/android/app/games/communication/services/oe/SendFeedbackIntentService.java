/*
 * Posts user feedback to the OE server as form fields. createIntent wraps the Feedback parcelable
 * in the intent. buildRequest always sends app version, OS version and title, and adds description
 * and point only when they are set. handleResponse reports RESULT_OK for 200 and 0 for anything
 * else.
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;
import com.quaravex.android.config.dto.Feedback;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Request send information to OE Server
 */
public class SendFeedbackIntentService extends ApiRequestIntentService
{
    public static final String TAG = SendFeedbackIntentService.class.getSimpleName();

    public static Intent createIntent(final Context context, final Feedback feedback)
    {
        final Intent intent = new Intent(context, SendFeedbackIntentService.class);
        intent.putExtra("feedback", feedback);

        return intent;
    }

    public SendFeedbackIntentService()
    {
        super(TAG);
    }

    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle resultData) throws MalformedURLException
    {
        // Requires the "feedback" extra; without it, the first getter call below throws
        // NullPointerException.
        final Feedback feedback = intent.getParcelableExtra("feedback");

        final URL url = new UrlBuilder(baseUrl).setPath("/api/feedback").build();

        final RestRequest request = new RestRequest(url, HttpMethod.POST_FORM, false).addFormField("appVersion",
                String.valueOf(feedback.getAppVersion())).addFormField("osVersion", String.valueOf(feedback.getOsVersion())).addFormField("title",
                feedback.getTitle());
        // A null or empty description is left out of the form instead of being sent as an empty
        // field.
        if (!TextUtils.isEmpty(feedback.getDescription()))
        {
            request.addFormField("description", feedback.getDescription());
        }
        // The point is checked only for null, so any non-null value, 0 included, is sent as its
        // String.valueOf text, e.g. a point of 4 goes out as "4".
        if (feedback.getPoint() != null)
        {
            request.addFormField("point", String.valueOf(feedback.getPoint()));
        }

        return request;
    }

    @Override
    protected int handleResponse(final HttpResponse response, final Intent intent, final Bundle resultData)
    {
        final int resultCode;
        switch (response.getStatusCode())
        {
            // Only 200 is success; any other status, 204 included, yields 0.
            case 200:
                resultCode = Activity.RESULT_OK;
                break;

            default:
                resultCode = 0;
                break;
        }

        return resultCode;
    }
}
