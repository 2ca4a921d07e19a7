/*
 * Posts the purchase of one article with a chosen payment option and package, then turns the
 * server status into several bundle values. These are a return code, a payment-info or
 * error-reason number, and a subscription-purchase value. buildRequest puts the article id in the
 * path and sends both ids and the client type as form fields. handleResponse parses a JSON object
 * into RelatedWallet on 200 and a JSON array into WalletItem[] on 220. Other recognized statuses
 * store at most a reason number. After the switch, the subscription-purchase value is written: the
 * status-derived number when the intent flags a subscription acquisition, otherwise 1.
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.games.config.Constants;
import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;
import com.quaravex.android.payment.RelatedWallet;
import com.quaravex.android.wallet.model.WalletItem;

import dz.ooredoo.android.app.store.R;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PaymentV2IntentService in this package posts the same three form fields to
 * /api/purchase/articleV2/{id} and parses replies with different rules.
 */
@Deprecated
public class PaymentIntentService extends ApiRequestIntentService {

    public static final String TAG = PaymentIntentService.class.getSimpleName();

    private static final String EXTRA_ARTICLE_ID = "articleId";
    private static final String EXTRA_PAYMENT_OPTION_ID = "paymentOptionId";
    private static final String EXTRA_PACKAGE_ID = "packageId";
    private static final String EXTRA_IS_SUBSCRIPTION_ACQUISITION = "isSubscriptionAcquisition";

    /**
     * BUNDLE_PAYMENT_INFO is 1 on 200 and 2 on 220. BUNDLE_ERROR_REASON is 1 on 204, 3 on 430, 4
     * on 440, 5 on 520 and 6 on 530. 405, 420 and unlisted statuses set neither.
     */
    protected static final String BUNDLE_PAYMENT_INFO = "info";
    protected static final String BUNDLE_PAYMENT_RESULT = "purchaseResult";
    protected static final String BUNDLE_ERROR_REASON = "errorReason";
    protected static final String BUNDLE_WALLET_ITEMS = "walletItems";
    protected static final String BUNDLE_INFO_SUBSCRIPTION_IS_PURCHASED = "infoSubscriptionIsPurchased";

    /**
     * The two ids are stored as given and passed unchanged to the form fields in buildRequest. The
     * subscription flag is read only in handleResponse.
     */
    public static Intent createIntent(final Context context, final long articleId,
                                      final String paymentOptionId, final String packageId, final boolean isSubscriptionAcquisition) {
        final Intent intent = new Intent(context, PaymentIntentService.class);
        intent.putExtra(EXTRA_ARTICLE_ID, articleId);
        intent.putExtra(EXTRA_PAYMENT_OPTION_ID, paymentOptionId);
        intent.putExtra(EXTRA_PACKAGE_ID, packageId);
        intent.putExtra(EXTRA_IS_SUBSCRIPTION_ACQUISITION, isSubscriptionAcquisition);
        return intent;
    }

    public PaymentIntentService() {
        super(TAG);
    }

    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, Bundle bundle)
            throws MalformedURLException {
        final long articleId = intent.getLongExtra(EXTRA_ARTICLE_ID, 0L);
        final String paymentOptionId = intent.getStringExtra(EXTRA_PAYMENT_OPTION_ID);
        final String packageId = intent.getStringExtra(EXTRA_PACKAGE_ID);
        // %1$d places the long id in the path, so article 1234 posts to
        // "/api/purchase/article/1234". A missing extra posts to ".../0".
        final URL url = new UrlBuilder(baseUrl)
                .setPathFormat("/api/purchase/article/%1$d", articleId)
                .build();
        // The client type is sent as the enum's name(), and the order of the fields matches the
        // order of the addFormField calls.
        return new RestRequest(url, HttpMethod.POST_FORM, false, false)
                .addFormField("id", paymentOptionId)
                .addFormField("packageId", packageId)
                .addFormField("clientType", Constants.appType.name());
    }

    @Override
    protected int handleResponse(final HttpResponse response, final Intent intent, final Bundle bundle)
            throws JSONException {
        final int errorStatus;
        // This starts at 3 and only 200, 204, 520 and 220 change it to 2, so every other status,
        // including unlisted ones, reports 3.
        int infoSubscriptionIsPurchased = 3;
        final boolean isSubscriptionAcquisition = intent.getBooleanExtra(EXTRA_IS_SUBSCRIPTION_ACQUISITION, false);
        // The flag is read before the switch so that both parsing branches, 200 and 220, pass the
        // same value.
        final boolean walletItemIsAvailable = getResources().getBoolean(R.bool.walletItem_isAvailable_available);

        switch (response.getStatusCode()) {
            case HttpURLConnection.HTTP_OK: {
                errorStatus = -1;
                infoSubscriptionIsPurchased = 2;

                final String responseString = response.getResponse();
                final JSONObject jsonObject = new JSONObject(responseString);
                // errorStatus is set before parsing. If the body is not a JSON object,
                // JSONException leaves the method, skipping this branch's bundle writes and the
                // final subscription-purchase write.
                final RelatedWallet purchaseResult = RelatedWallet.fromJson(jsonObject, walletItemIsAvailable);
                bundle.putInt(BUNDLE_PAYMENT_INFO, 1);
                bundle.putParcelable(BUNDLE_PAYMENT_RESULT, purchaseResult);
                break;
            }
            // 204 is treated as a failure (0), yet it still sets the subscription value to 2 and
            // records reason 1.
            case HttpURLConnection.HTTP_NO_CONTENT: {
                errorStatus = 0;
                infoSubscriptionIsPurchased = 2;
                bundle.putInt(BUNDLE_ERROR_REASON, 1);
                break;
            }
            // 405 and 420 share one branch that returns 0, stores no reason and leaves the
            // subscription value at 3.
            case HttpURLConnection.HTTP_BAD_METHOD:
            case 420: {
                errorStatus = 0;
                break;
            }
            case 430: {
                errorStatus = 0;
                bundle.putInt(BUNDLE_ERROR_REASON, 3);
                break;
            }
            case 440: {
                errorStatus = 0;
                bundle.putInt(BUNDLE_ERROR_REASON, 4);
                break;
            }
            // Apart from 204, 520 is the only failing status that raises the subscription value to
            // 2.
            case 520: {
                errorStatus = 0;
                infoSubscriptionIsPurchased = 2;
                bundle.putInt(BUNDLE_ERROR_REASON, 5);
                break;
            }
            case 530: {
                errorStatus = 0;
                bundle.putInt(BUNDLE_ERROR_REASON, 6);
                break;
            }
            // 220 is handled as a second success: the body must be a JSON array, which is turned
            // into WalletItem[] and stored with payment info 2.
            case 220: {
                errorStatus = -1;
                infoSubscriptionIsPurchased = 2;

                final String responseString = response.getResponse();
                final JSONArray jsonArray = new JSONArray(responseString);
                final WalletItem[] walletItems = WalletItem.fromJsonArray(jsonArray, walletItemIsAvailable);
                bundle.putInt(BUNDLE_PAYMENT_INFO, 2);
                bundle.putParcelableArray(BUNDLE_WALLET_ITEMS, walletItems);
                break;
            }
            // Unlisted statuses return 0 with no reason stored.
            default:
                errorStatus = 0;
                break;
        }

        // For example, with the subscription flag true, status 430 stores 3 and status 200 stores
        // 2. With the flag false, both store 1.
        if (isSubscriptionAcquisition)
            bundle.putInt(BUNDLE_INFO_SUBSCRIPTION_IS_PURCHASED, infoSubscriptionIsPurchased);
        else
            bundle.putInt(BUNDLE_INFO_SUBSCRIPTION_IS_PURCHASED, 1);

        return errorStatus;
    }

}
