/*
 * Posts a user's bug report to the OE server as form fields. createIntent wraps the BugReport
 * parcelable in the intent, and buildRequest reads it back. App version, OS version and title are
 * always sent; description and technical details are sent only when present. handleResponse treats
 * only status 200 as success.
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
import com.quaravex.android.config.dto.BugReport;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Request send information to OE Server
 */
public class SendBugReportIntentService extends ApiRequestIntentService
{
    public static final String TAG = SendBugReportIntentService.class.getSimpleName();

    public static Intent createIntent(final Context context, final BugReport bugReport)
    {
        final Intent intent = new Intent(context, SendBugReportIntentService.class);
        intent.putExtra("bugReport", bugReport);

        return intent;
    }

    public SendBugReportIntentService()
    {
        super(TAG);
    }

    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle resultData) throws MalformedURLException
    {
        // The intent must carry a "bugReport" extra; if it is missing, the first getter call below
        // throws NullPointerException.
        final BugReport bugReport = intent.getParcelableExtra("bugReport");

        final URL url = new UrlBuilder(baseUrl).setPath("/api/bugReport").build();

        // The versions go through String.valueOf, so they are sent as their text form; the title
        // is sent as returned.
        final RestRequest request = new RestRequest(url, HttpMethod.POST_FORM, false).addFormField("appVersion",
                String.valueOf(bugReport.getAppVersion())).addFormField("osVersion", String.valueOf(bugReport.getOsVersion()))
                .addFormField("title", bugReport.getTitle());
        // TextUtils.isEmpty is true for both null and "", so an empty description or empty
        // technical details are left out of the form, not sent blank.
        if (!TextUtils.isEmpty(bugReport.getDescription()))
        {
            request.addFormField("description", bugReport.getDescription());
        }
        if (!TextUtils.isEmpty(bugReport.getTechnicalDetails()))
        {
            request.addFormField("technicalDetails", bugReport.getTechnicalDetails());
        }

        return request;
    }

    @Override
    protected int handleResponse(final HttpResponse response, final Intent intent, final Bundle resultData)
    {
        final int resultCode;
        switch (response.getStatusCode())
        {
            // Only 200 counts as success; any other status, 204 included, yields 0.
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
