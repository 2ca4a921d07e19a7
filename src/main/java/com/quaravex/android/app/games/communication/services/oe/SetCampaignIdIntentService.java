/*
 * Reports a campaign ID to the OE server. createIntent stores it as "campaignId", and buildRequest
 * appends it to the path of a form POST that has no form fields. handleResponse maps 204 to
 * RESULT_OK and every other status to 0.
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

public class SetCampaignIdIntentService extends ApiRequestIntentService
{
    public static final String TAG = SetCampaignIdIntentService.class.getSimpleName();

    public static Intent createIntent(final Context context, final String campaignId)
    {
        final Intent intent = new Intent(context, SetCampaignIdIntentService.class);
        intent.putExtra("campaignId", campaignId);
        return intent;
    }

    public SetCampaignIdIntentService()
    {
        super(TAG);
    }

    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle resultData) throws MalformedURLException
    {
        final String campaignId = intent.getStringExtra("campaignId");
        // The ID is joined to the path as it is; if the extra is missing, getStringExtra returns
        // null and string concatenation produces the segment "null".
        final URL url = new UrlBuilder(baseUrl).setPath("/api/purchase/setCampaignId/" + campaignId).build();

        // Create the request
        final RestRequest request = new RestRequest(url, HttpMethod.POST_FORM, false, false);

        return request;
    }

    @Override
    protected int handleResponse(final HttpResponse response, final Intent intent, final Bundle resultData)
    {
        final int resultCode;
        switch (response.getStatusCode())
        {
            // Only 204 counts as success; 200 and all other statuses yield 0.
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
