/*
 * Purchases one article through the articleV2 path with the same extras and form fields as
 * PaymentIntentService, and sorts the reply into a return code and several bundle entries. 200,
 * 220 and 520 go through parseArticlePurchaseResult into SubscriptionInfo. 430, 440, 530, 405, 420
 * and 500 go through parsePaymentError, which reads the body only when a resource flag allows it.
 * For 200, success also depends on the body containing wallet items. Unless parsing throws, every
 * path reaches the final write of the subscription-purchase value.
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
import com.quaravex.android.payment.SubscriptionInfo;
import com.quaravex.android.payment.ConsumerError;

import dz.ooredoo.android.app.store.R;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase endpoint whose bodies are always parsed as JSON objects, either as an
 * SubscriptionInfo or as a ConsumerError.
 */
public class PaymentV2IntentService extends ApiRequestIntentService {

    public static final String TAG = PaymentV2IntentService.class.getSimpleName();

    private static final String EXTRA_ARTICLE_ID = "articleId";
    private static final String EXTRA_PAYMENT_OPTION_ID = "paymentOptionId";
    private static final String EXTRA_PACKAGE_ID = "packageId";
    private static final String EXTRA_IS_SUBSCRIPTION_ACQUISITION = "isSubscriptionAcquisition";

    /**
     * These keys are public, unlike PaymentIntentService's protected ones, so callers in any
     * package can read the results.
     */
    public static final String BUNDLE_PAYMENT_INFO = "info";
    public static final String BUNDLE_ARTICLE_PURCHASE_RESULT = "articlePurchaseResult";
    public static final String BUNDLE_PAYMENT_ERROR = "paymentError";
    public static final String BUNDLE_ERROR_REASON = "errorReason";
    public static final String BUNDLE_INFO_SUBSCRIPTION_IS_PURCHASED = "infoSubscriptionIsPurchased";

    public static Intent createIntent(final Context context, final long articleId,
                                      final String paymentOptionId, final String packageId, final boolean isSubscriptionAcquisition) {
        final Intent intent = new Intent(context, PaymentV2IntentService.class);
        intent.putExtra(EXTRA_ARTICLE_ID, articleId);
        intent.putExtra(EXTRA_PAYMENT_OPTION_ID, paymentOptionId);
        intent.putExtra(EXTRA_PACKAGE_ID, packageId);
        intent.putExtra(EXTRA_IS_SUBSCRIPTION_ACQUISITION, isSubscriptionAcquisition);
        return intent;
    }

    public PaymentV2IntentService() {
        super(TAG);
    }

    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, Bundle bundle)
            throws MalformedURLException {
        // A missing article id falls back to 0L, which %1$d formats into the path as
        // "/api/purchase/articleV2/0".
        final long articleId = intent.getLongExtra(EXTRA_ARTICLE_ID, 0L);
        final String paymentOptionId = intent.getStringExtra(EXTRA_PAYMENT_OPTION_ID);
        final String packageId = intent.getStringExtra(EXTRA_PACKAGE_ID);
        final URL url = new UrlBuilder(baseUrl)
                .setPathFormat("/api/purchase/articleV2/%1$d", articleId)
                .build();
        return new RestRequest(url, HttpMethod.POST_FORM, false, false)
                .addFormField("id", paymentOptionId)
                .addFormField("packageId", packageId)
                .addFormField("clientType", Constants.appType.name());
    }

    @Override
    protected int handleResponse(final HttpResponse response, final Intent intent, final Bundle bundle)
            throws JSONException {
        final int errorStatus;

        final boolean isSubscriptionAcquisition = intent.getBooleanExtra(EXTRA_IS_SUBSCRIPTION_ACQUISITION, false);

        // There is no initial value, so the compiler requires every case, including the default
        // that the shared error branch falls into, to assign it before the write after the switch.
        int infoSubscriptionIsPurchased;

        switch (response.getStatusCode()) {
            case HttpURLConnection.HTTP_OK: // receive "walletItems" && error consumer description
                infoSubscriptionIsPurchased = 2;
                SubscriptionInfo articlePurchaseResult = parseArticlePurchaseResult(response);
                // With walletItems null or empty, 200 returns 0 with reason 1. With two items, it
                // returns -1 with payment info 1. In both cases the parsed result is stored.
                if (articlePurchaseResult.getWalletItems() != null && articlePurchaseResult.getWalletItems().length > 0) {
                    bundle.putInt(BUNDLE_PAYMENT_INFO, 1);
                    errorStatus = -1;
                } else {
                    bundle.putInt(BUNDLE_ERROR_REASON, 1);
                    errorStatus = 0;
                }
                bundle.putParcelable(BUNDLE_ARTICLE_PURCHASE_RESULT, articlePurchaseResult);
                break;
            // 430, 440 and 530 differ only in the reason stored (3, 4, 6). Each also stores the
            // parsed ConsumerError, which may be null.
            case 430: { // receive error description
                errorStatus = 0;
                infoSubscriptionIsPurchased = 3;
                // The body is parsed before any bundle write, so a JSONException leaves this
                // branch without storing a reason or error.
                final ConsumerError paymentError = parsePaymentError(response);
                bundle.putInt(BUNDLE_ERROR_REASON, 3);
                bundle.putParcelable(BUNDLE_PAYMENT_ERROR, paymentError);
                break;
            }
            case 440: { // receive error description
                errorStatus = 0;
                infoSubscriptionIsPurchased = 3;
                final ConsumerError paymentError = parsePaymentError(response);
                bundle.putInt(BUNDLE_ERROR_REASON, 4);
                bundle.putParcelable(BUNDLE_PAYMENT_ERROR, paymentError);
                break;
            }
            case 530: { // receive error description
                errorStatus = 0;
                infoSubscriptionIsPurchased = 3;
                final ConsumerError paymentError = parsePaymentError(response);
                bundle.putInt(BUNDLE_ERROR_REASON, 6);
                bundle.putParcelable(BUNDLE_PAYMENT_ERROR, paymentError);
                break;
            }
            // 520 returns 0 yet sets the subscription value to 2 and stores the full parsed result
            // alongside reason 5.
            case 520: { // receive "walletItems" && error consumer description
                errorStatus = 0;
                infoSubscriptionIsPurchased = 2;
                SubscriptionInfo articlePurchaseResult_520 = parseArticlePurchaseResult(response);
                bundle.putInt(BUNDLE_ERROR_REASON, 5);
                bundle.putParcelable(BUNDLE_ARTICLE_PURCHASE_RESULT, articlePurchaseResult_520);
                break;
            }
            // Unlike 200, 220 counts as success without checking whether walletItems is empty.
            case 220: { // receive "walletItems" && error consumer description
                errorStatus = -1;
                infoSubscriptionIsPurchased = 2;
                SubscriptionInfo articlePurchaseResult_220 = parseArticlePurchaseResult(response);
                bundle.putInt(BUNDLE_PAYMENT_INFO, 2);
                bundle.putParcelable(BUNDLE_ARTICLE_PURCHASE_RESULT, articlePurchaseResult_220);
                break;
            }
            // 405, 420 and 500 store only the parsed error, which may be null. The return code and
            // subscription value come from the default branch.
            case HttpURLConnection.HTTP_BAD_METHOD:
            case 420:
            case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                final ConsumerError paymentError = parsePaymentError(response);
                bundle.putParcelable(BUNDLE_PAYMENT_ERROR, paymentError);
            }
            // falls through to the default error handling
            default:
                // Unlisted statuses return 0 with subscription value 3 and no reason, result or
                // error stored.
                errorStatus = 0;
                infoSubscriptionIsPurchased = 3;
                break;
        }

        // For example, with the subscription flag true, 520 stores 2 and 430 stores 3. With the
        // flag false, every status stores 1.
        if (isSubscriptionAcquisition)
            bundle.putInt(BUNDLE_INFO_SUBSCRIPTION_IS_PURCHASED, infoSubscriptionIsPurchased);
        else
            bundle.putInt(BUNDLE_INFO_SUBSCRIPTION_IS_PURCHASED, 1);

        return errorStatus;
    }

    /**
     * Three resource flags are read on every call and passed to SubscriptionInfo.fromJson. A body
     * that is not a JSON object throws JSONException out of handleResponse.
     */
    private SubscriptionInfo parseArticlePurchaseResult(final HttpResponse response) throws JSONException {
        final String responseString = response.getResponse();
        final JSONObject jsonObject = new JSONObject(responseString);
        return SubscriptionInfo.fromJson(jsonObject
                , getResources().getBoolean(R.bool.walletItem_isAvailable_available)
                , getResources().getBoolean(R.bool.subscription_purchaseFlowType_available)
                , getResources().getBoolean(R.bool.articlePurchaseResult_errorConsumerDescription_available));
    }

    /**
     * When the paymentError_available resource is false, this returns null without reading the
     * body, and the caller stores that null under BUNDLE_PAYMENT_ERROR.
     */
    private ConsumerError parsePaymentError(final HttpResponse response) throws JSONException {
        ConsumerError paymentError = null;

        // Only when the flag is true must the body be a JSON object; otherwise JSONException
        // propagates to handleResponse's caller.
        if (getResources().getBoolean(R.bool.paymentError_available)) {
            final String responseString = response.getResponse();
            final JSONObject jsonObject = new JSONObject(responseString);
            paymentError = ConsumerError.fromJson(jsonObject);
        }

        return paymentError;
    }

}
