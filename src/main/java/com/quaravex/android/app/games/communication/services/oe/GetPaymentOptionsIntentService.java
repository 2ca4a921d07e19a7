package com.quaravex.android.app.games.communication.services.oe;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;

import dz.ooredoo.android.app.store.R;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.payment.PaymentOption;
import com.quaravex.android.wallet.model.WalletItem;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Intent service that communicates with the API in order to fetch the payment options available
 * for a given content that needs to be purchased.
 */
public class GetPaymentOptionsIntentService extends ApiRequestIntentService {
    /**
     * Worker thread name.
     */
    public static final String WORKER_NAME = GetPaymentOptionsIntentService.class.getSimpleName();
    public static final String TAG = WORKER_NAME;

    /**
     * Creates and returns an {@link Intent} that can be used to execute this game store intent
     * service.
     *
     * @param context   The context used to create the intent.
     * @param articleId The id of the article for which payment options should be fetched.
     * @return A new instance of {@link Intent} containing all needed values.
     */
    public static Intent buildIntent(final Context context, final long articleId) {
        // setup the intent
        final Intent intent = new Intent(context, GetPaymentOptionsIntentService.class);

        // add the extras
        intent.putExtra("articleId", articleId);

        // Only the article id is passed. There is no timestamp and it is not echoed into the
        // result.
        return intent;
    }

    /**
     * Default constructor.
     */
    public GetPaymentOptionsIntentService() {
        // The worker thread is named after the simple class name.
        super(GetPaymentOptionsIntentService.WORKER_NAME);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle result) throws MalformedURLException {
        // get all values from the intent
        final long articleId = intent.getLongExtra("articleId", 0);

        // generate the url
        final URL url = new UrlBuilder(baseUrl)
                .setPathFormat("/api/purchase/paymentOptions/%1$d", articleId)
                .build();

        // create and return the request
        return new RestRequest(url, HttpMethod.GET, false, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int handleResponse(final HttpResponse response, final Intent intent, final Bundle result) throws JSONException {
        // check the status of the request
        Resources res = getResources();
        // 220, 420 and 440 are plain ints with no HttpURLConnection constant. Receivers tell the
        // two success forms apart by "info": 1 for payment options, 2 for wallet items.
        switch (response.getStatusCode()) {
            // Only "paymentOptions" is set here. "walletItems" and "errorReason" stay absent.
            case HttpURLConnection.HTTP_OK:
                // get the response as string
                final String responseString = response.getResponse();

                // extract the payment options from the response
                final PaymentOption[] paymentOptions = PaymentOption.fromJsonArray(
                        new JSONArray(responseString),
                        res.getBoolean(R.bool.paymentOption_purchaseFlowType_available));

                // set flag indicating that we already have the payment options and add them to
                // the result
                result.putInt("info", 1);
                // The array goes in under "paymentOptions", while GetPackagesIntentService uses
                // "packages".
                result.putParcelableArray("paymentOptions", paymentOptions);

                // signal success
                return -1;

            // A 220 body is parsed as wallet items, with a different availability resource.
            case 220:
                // get the response as string
                final String responseStringWalletApp = response.getResponse();

                // extract the items from the response
                final WalletItem[] walletItems = WalletItem.fromJsonArray(
                        new JSONArray(responseStringWalletApp),
                        res.getBoolean(R.bool.walletItem_isAvailable_available));

                // set flag indicating that wallet items were returned and add them to the result
                result.putInt("info", 2);
                // On this path "paymentOptions" is absent.
                result.putParcelableArray("walletItems", walletItems);

                // signal success
                return -1;

            // Errors carry no "info". "errorReason" 3 marks a 420 status.
            case 420:
                // signal error
                result.putInt("errorReason", 3);
                return 0;

            // "errorReason" 4 marks a 440 status.
            case 440:
                // signal error
                result.putInt("errorReason", 4);
                return 0;

            // Unlike GetPackagesIntentService, 204 is a failure here, with "errorReason" 1.
            case 204:
                // signal error
                result.putInt("errorReason", 1);
                return 0;

            // Other statuses return 0 without any "errorReason", so receivers must allow for it
            // missing.
            default:
                // signal unknown error
                return 0;
        }
    }
}
