/*
 * Asks the server to buy a subscription and returns either the purchased item or a parsed error.
 * createIntent stores the payment option and a cookie. buildRequest form-POSTs to a subscription
 * purchase path built from the package ID. handleResponse turns the reply into a result code and,
 * for some statuses, also puts a parcelable in the result bundle. Both success parsing and error
 * parsing depend on boolean resources, so the same server reply can yield different objects under
 * different build configurations.
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.quaravex.android.app.games.config.Constants;
import com.quaravex.android.app.games.model.Purchase;
import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;
import com.quaravex.android.payment.ConsumerError;
import com.quaravex.android.payment.PaymentOption;
import com.quaravex.android.payment.SubscriptionItem;

import dz.ooredoo.android.app.store.R;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class BuySubscriptionIntentService extends ApiRequestIntentService {

    public static final String TAG = BuySubscriptionIntentService.class.getSimpleName();

    /**
     * As with the package purchase, the cookie must be a non-null Purchase, because buildRequest
     * reads it as one and calls isConsumed.
     */
    public static Intent createIntent(final Context context, final PaymentOption paymentOption, final Parcelable cookie) {
        final Intent intent = new Intent(context, BuySubscriptionIntentService.class);
        intent.putExtra("subscription", paymentOption);
        intent.putExtra("cookie", cookie);
        return intent;
    }

    public BuySubscriptionIntentService() {
        super(TAG);
    }

    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle parameters) throws MalformedURLException {
        // retrieve the parameters
        final PaymentOption paymentOption = intent.getParcelableExtra("subscription");
        final Purchase purchase = intent.getParcelableExtra("cookie");
        // build the url
        final URL url = new UrlBuilder(baseUrl)
                .setPathFormat("/api/purchase/subscription/%1$s", paymentOption.getPackageId())
                .build();
        // and build the request
        final RestRequest request;
        // A consumed purchase adds requestSource=TEASER; otherwise only the client type is sent.
        if (purchase.isConsumed()) {
            request = new RestRequest(url, HttpMethod.POST_FORM, false, false)
                    .addFormField("clientType", Constants.appType.name())
                    .addFormField("requestSource", "TEASER");
        } else {
            request = new RestRequest(url, HttpMethod.POST_FORM, false, false)
                    .addFormField("clientType", Constants.appType.name());
        }
        return request;
    }

    @Override
    protected int handleResponse(final HttpResponse httpResponse, final Intent intent, final Bundle result) throws JSONException {
        switch (httpResponse.getStatusCode()) {
            case 200:
                final String responseString = httpResponse.getResponse();
                // This resource flag is passed to SubscriptionItem.fromJson, so the parsed item
                // depends on the build configuration as well as on the body.
                final boolean gpConfirmationRequired = getResources().getBoolean(R.bool.subscription_purchaseFlowType_available);
                final SubscriptionItem subscriptionPurchaseResult = SubscriptionItem.fromJson(new JSONObject(responseString), gpConfirmationRequired);
                result.putParcelable("subscriptionPurchaseResult", subscriptionPurchaseResult);
                return -1;
            case 220:
                // Statuses 220, 404, 430 and 530 each store a ConsumerError under "paymentError"
                // and return 2, 3, 4 and 5 respectively. The stored value is null when error
                // parsing is switched off.
                final ConsumerError insufficientFundsPaymentError = parsePaymentError(httpResponse);
                result.putParcelable("paymentError", insufficientFundsPaymentError);
                return 2;
            case 404:
                final ConsumerError noRowsPaymentError = parsePaymentError(httpResponse);
                result.putParcelable("paymentError", noRowsPaymentError);
                return 3;
            case 430:
                final ConsumerError consumedPaymentError = parsePaymentError(httpResponse);
                result.putParcelable("paymentError", consumedPaymentError);
                return 4;
            case 530:
                final ConsumerError paymentError = parsePaymentError(httpResponse);
                result.putParcelable("paymentError", paymentError);
                return 5;
            // 500 is the only status that stores a paymentError and still returns 0, so callers
            // cannot tell it apart from other failures by the code alone.
            case 500:
                final ConsumerError consumedSubscribedError = parsePaymentError(httpResponse);
                result.putParcelable("paymentError", consumedSubscribedError);
                // falls through to the generic error result
            default:
                return 0;
        }
    }

    /**
     * Returns null without reading the body when the paymentError_available resource is false.
     * Otherwise the body must be a JSON object, or a JSONException propagates to handleResponse.
     */
    private ConsumerError parsePaymentError(final HttpResponse httpResponse) throws JSONException {
        final ConsumerError paymentError;
        if(getResources().getBoolean(R.bool.paymentError_available)) {
            final String responseString = httpResponse.getResponse();
            paymentError = ConsumerError.fromJson(new JSONObject(responseString));
        } else {
            paymentError = null;
        }
        return paymentError;
    }

}
