/*
 * Asks the server to buy a package and reports the outcome only as a result code. createIntent
 * stores the payment option and a cookie. buildRequest form-POSTs to a purchase path built from
 * the package ID. handleResponse maps the status code to an int and writes nothing to the result
 * bundle.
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
import com.quaravex.android.payment.PaymentOption;

import java.net.MalformedURLException;
import java.net.URL;

@Deprecated
public class BuyPackageIntentService extends ApiRequestIntentService {

    public static final String TAG = BuyPackageIntentService.class.getSimpleName();

    /**
     * The cookie is declared as any Parcelable, but buildRequest reads it back as a Purchase and
     * calls isConsumed on it, so it must be a non-null Purchase.
     */
    public static Intent createIntent(final Context context, final PaymentOption paymentOption, final Parcelable cookie) {
        final Intent intent = new Intent(context, BuyPackageIntentService.class);
        intent.putExtra("package", paymentOption);
        intent.putExtra("cookie", cookie);
        return intent;
    }

    public BuyPackageIntentService() {
        super(TAG);
    }

    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle parameters) throws MalformedURLException {
        // retrieve the parameters
        final PaymentOption paymentOption = intent.getParcelableExtra("package");
        final Purchase purchase = intent.getParcelableExtra("cookie");
        // build the url
        final URL url = new UrlBuilder(baseUrl)
                .setPathFormat("/api/purchase/package/%1$s", paymentOption.getPackageId())
                .build();
        // and build the request
        final RestRequest request;
        // Both branches send the client type; a consumed purchase also sets the request source to
        // TEASER.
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
    protected int handleResponse(final HttpResponse httpResponse, final Intent intent, final Bundle result) {
        // Statuses map as 204 to -1, 220 to 2, 404 to 3, 430 to 4 and 530 to 5. Any other status,
        // 200 included, gives 0.
        switch (httpResponse.getStatusCode()) {
            case 204:
                return -1;
            case 220:
                return 2;
            case 404:
                return 3;
            case 430:
                return 4;
            case 530:
                return 5;
            default:
                return 0;
        }
    }

}
