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

import com.quaravex.android.app.games.config.Constants;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.payment.PaymentInfo;
import com.quaravex.android.wallet.model.WalletItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intent service that communicates with the API in order to fetch the payment options available
 * for a given content that needs to be purchased.
 */
public class GetPaymentOptionsV2IntentService extends ApiRequestIntentService {
    /**
     * Worker thread name.
     */
    public static final String WORKER_NAME = GetPaymentOptionsV2IntentService.class.getSimpleName();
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
        final Intent intent = new Intent(context, GetPaymentOptionsV2IntentService.class);

        // add the extras
        intent.putExtra("articleId", articleId);

        // Only the article id is passed. Locale and client type are read from Constants when the
        // request is built.
        return intent;
    }

    /**
     * Default constructor.
     */
    public GetPaymentOptionsV2IntentService() {
        // The worker thread is named after the simple class name.
        super(GetPaymentOptionsV2IntentService.WORKER_NAME);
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
                .setPathFormat("/api/purchase/paymentOptionsV2/%1$d", articleId)
                .setQueryFormat("clientType=%1$s&locale=%2$s", Constants.appType, AppUtils.getLocaleTag(Constants.Settings2.locale))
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
        // The status mapping matches GetPaymentOptionsIntentService. Only the 200 body and its
        // result key differ.
        switch (response.getStatusCode()) {
            // Here the 200 body is a JSON object, not an array. An array body throws
            // JSONException.
            case HttpURLConnection.HTTP_OK:
                // get the response as string
                final String responseString = response.getResponse();

                // extract the payment options from the response
                final PaymentInfo paymentInfo = PaymentInfo.fromJson(
                        new JSONObject(responseString),
                        res.getBoolean(R.bool.paymentOption_purchaseFlowType_available));

                // set flag indicating that we already have the payment options and add them to
                // the result
                result.putInt("info", 1);
                // The key is "paymentOptionsResponse", holding one PaymentInfo rather than an
                // array.
                result.putParcelable("paymentOptionsResponse", paymentInfo);

                // signal success
                return -1;

            // A 220 body is a JSON array of wallet items, stored under "info" 2 as in the first
            // version.
            case 220:
                // get the response as string
                final String responseStringWalletApp = response.getResponse();

                // extract the items from the response
                final WalletItem[] walletItems = WalletItem.fromJsonArray(
                        new JSONArray(responseStringWalletApp),
                        res.getBoolean(R.bool.walletItem_isAvailable_available));

                // set flag indicating that wallet items were returned and add them to the result
                result.putInt("info", 2);
                // On this path "paymentOptionsResponse" is absent.
                result.putParcelableArray("walletItems", walletItems);

                // signal success
                return -1;

            // "errorReason" 3 marks a 420 status. No "info" is set on any error.
            case 420:
                // signal error
                result.putInt("errorReason", 3);
                return 0;

            // "errorReason" 4 marks a 440 status.
            case 440:
                // signal error
                result.putInt("errorReason", 4);
                return 0;

            // A 204 is a failure with "errorReason" 1, not an empty success.
            case 204:
                // signal error
                result.putInt("errorReason", 1);
                return 0;

            // Other statuses return 0 without "errorReason".
            default:
                // signal unknown error
                return 0;
        }
    }
}
