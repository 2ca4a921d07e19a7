/*
 * Fetches download details for an article held in a wallet. buildRequest copies the wallet and
 * article IDs into the parameters bundle and GETs a delivery path ending in the wallet ID, with
 * the article ID as a query. handleResponse parses a 200 reply into a DownloadInfo stored under
 * "deliveryInfo" and maps known error statuses to distinct codes.
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.cms.dto.DownloadInfo;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;

import dz.ooredoo.android.app.store.R;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryIntentService extends ApiRequestIntentService {

    public static final String TAG = DeliveryIntentService.class.getSimpleName();

    public static Intent createIntent(final Context context, final long walletId, final long articleId, final Parcelable cookie) {
        final Intent intent = new Intent(context, DeliveryIntentService.class);
        intent.putExtra("walletId", walletId);
        intent.putExtra("articleId", articleId);
        intent.putExtra("cookie", cookie);
        return intent;
    }

    public DeliveryIntentService() {
        super(TAG);
    }

    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle parameters) throws MalformedURLException {
        // retrieve the parameters
        final long walletId = intent.getLongExtra("walletId", 0);
        final long articleId = intent.getLongExtra("articleId", 0);
        parameters.putLong("walletId", walletId);
        parameters.putLong("articleId", articleId);
        // build the url
        final URL url = new UrlBuilder(baseUrl)
                .setPath("/api/delivery/deliveryUrlV2/" + walletId)
                .setQueryFormat("articleId=%1$d", articleId)
                .build();
        // and build the request
        return new RestRequest(url, HttpMethod.GET, false, false);
    }

    @Override
    protected int handleResponse(final HttpResponse httpResponse, final Intent intent, final Bundle result) throws JSONException {
        switch (httpResponse.getStatusCode()) {
            case 200:
                final String responseString = httpResponse.getResponse();
                // The data-charges resource flag is handed to DownloadInfo.fromJson, so parsing
                // follows the build configuration.
                final boolean isConfirmationAvailable = getResources().getBoolean(R.bool.deliveryInfo_dataChargesWarningMessage_available);
                final DownloadInfo downloadInfo = DownloadInfo.fromJson(new JSONObject(responseString), isConfirmationAvailable);
                result.putParcelable("deliveryInfo", downloadInfo);
                return -1;
            // Error statuses map as 404 to 3, 420 to 4 and 402 to 2. Anything else gives 0, and
            // none of these store data.
            case 404:
                return 3;
            case 420:
                return 4;
            case 402:
                return 2;
            default:
                return 0;
        }
    }

}
