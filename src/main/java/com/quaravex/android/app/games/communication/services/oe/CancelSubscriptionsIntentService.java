/*
 * Cancels a subscription by sending a DELETE to a cancel path that ends with the subscription ID
 * and carries a cancelImmediately flag. Only a 204 reply returns -1; every other status returns 0,
 * and nothing is ever written to the result bundle.
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;

import java.net.MalformedURLException;
import java.net.URL;

public class CancelSubscriptionsIntentService extends ApiRequestIntentService {

    public static final String TAG = CancelSubscriptionsIntentService.class.getSimpleName();

    public static Intent createIntent(final Context context, final String subscriptionId, final boolean cancelImmediately) {
        final Intent intent = new Intent(context, CancelSubscriptionsIntentService.class);
        intent.putExtra("subscriptionId", subscriptionId);
        intent.putExtra("cancelImmediately", cancelImmediately);
        return intent;
    }

    public CancelSubscriptionsIntentService() {
        super(TAG);
    }

    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle parameters) throws MalformedURLException {
        // retrieve the parameters
        final String subscriptionId = intent.getStringExtra("subscriptionId");
        // A missing flag defaults to false, though createIntent always sets it.
        final boolean cancelImmediately = intent.getBooleanExtra("cancelImmediately", false);
        // build the url
        final URL url = new UrlBuilder(baseUrl)
                .setPath("/api/purchase/subscription/cancel/" + subscriptionId)
                .setQueryFormat("cancelImmediately=%1$s", Boolean.toString(cancelImmediately))
                .build();
        // and build the request
        return new RestRequest(url, HttpMethod.DELETE, false, false);
    }

    @Override
    protected int handleResponse(final HttpResponse httpResponse, final Intent intent, final Bundle result) {
        switch (httpResponse.getStatusCode()) {
            case 204:
                return -1;
            default:
                return 0;
        }
    }

}
