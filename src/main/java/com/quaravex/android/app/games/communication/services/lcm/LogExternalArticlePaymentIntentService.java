/*
 * Reports an externally completed article payment to the server and returns the server's verdict.
 * createIntent stores the call details, the user token and the transaction as extras.
 * processIntent POSTs the transaction's data as the request body to a fixed path on the configured
 * base URL. On 200 it parses the JSON reply into a PaymentTxResult, keeps it under
 * "lcmPaymentTxResult" and returns -1; any other status returns 0 and adds nothing to the result.
 */
package com.quaravex.android.app.games.communication.services.lcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.api.lcm.model.PaymentTransaction;
import com.quaravex.android.api.lcm.model.PaymentTxResult;
import com.quaravex.android.app.games.communication.services.TimeoutIntentService;
import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.config.dto.RestCallDetails;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.NetworkException;
import com.quaravex.android.http.RequestException;
import com.quaravex.android.http.RestRequest;
import com.quaravex.android.http.TokenRefreshException;
import com.quaravex.android.http.UnauthorizedException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LogExternalArticlePaymentIntentService extends TimeoutIntentService {

    public static final String TAG = LogExternalArticlePaymentIntentService.class.getSimpleName();

    public static Intent createIntent(final Context context, final RestCallDetails restCallDetails, final String userToken,
                                      final PaymentTransaction lcmExternalTransactionData) {
        final Intent intent = new Intent(context, LogExternalArticlePaymentIntentService.class);
        intent.putExtra("restCallDetails", restCallDetails);
        intent.putExtra("userToken", userToken);
        intent.putExtra("lcmExternalTransactionData", lcmExternalTransactionData);
        return intent;
    }

    public LogExternalArticlePaymentIntentService() {
        super(TAG);
    }

    @Override
    protected int processIntent(final Intent intent, final Bundle result) throws TokenRefreshException, RequestException, NetworkException,
            UnauthorizedException, InterruptedException, MalformedURLException, JSONException {
        // get all the parameters for the request
        final RestCallDetails restCallDetails = intent.getParcelableExtra("restCallDetails");
        final String userToken = intent.getStringExtra("userToken");
        final PaymentTransaction lcmExternalTransactionData = intent.getParcelableExtra("lcmExternalTransactionData");

        // Only the base URL of restCallDetails is used here; the path is fixed in this line,
        // whatever path the details carry.
        final URL url = new UrlBuilder(restCallDetails.getBaseUrl()).setPath("/api/payment/external/article").build();
        // The body is the string form of the transaction's data, sent unchanged. If the
        // transaction extra is absent, getParcelableExtra returns null and this line throws a
        // NullPointerException.
        final String body = lcmExternalTransactionData.getData().toString();
        // send the request
        final RestRequest request = new RestRequest(url,  HttpMethod.POST_BODY, false)
                .addHeader("Authorization", userToken)
                .addHeader("X-MM-CORRELATION-ID", UUID.randomUUID().toString())
                .setBody(body);
        configureTimeouts(request);
        final HttpResponse httpResponse = getApp().getLoginClient().execute(request);
        // handle the response
        switch (httpResponse.getStatusCode()) {
            case 200:
                final String responseString = httpResponse.getResponse();
                // A 200 body that is not a JSON object raises a JSONException out of
                // processIntent.
                final PaymentTxResult paymentTxResult = PaymentTxResult.fromJson(new JSONObject(responseString));
                result.putParcelable("lcmPaymentTxResult", paymentTxResult);
                return -1;
            default:
                return 0;
        }
    }

}
