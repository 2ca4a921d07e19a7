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

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Intent service that communicates with the API in order to fetch the game packages the user can
 * buy.
 */
public class GetPackagesIntentService extends ApiRequestIntentService {
    /**
     * Worker thread name.
     */
    public static final String WORKER_NAME = GetPackagesIntentService.class.getSimpleName();
    public static final String TAG = WORKER_NAME;

    /**
     * Creates and returns an {@link Intent} that can be used to execute this game store intent
     * service.
     *
     * @param context The context used to create the intent.
     * @return A new instance of {@link Intent} containing all needed values.
     */
    public static Intent buildIntent(final Context context) {
        // return a new intent instance
        return new Intent(context, GetPackagesIntentService.class);
    }

    /**
     * Creates and returns an {@link Intent} that can be used to execute this game store intent
     * service.
     *
     * @param context             The context used to create the intent.
     * @param includeTrial        The value of the includeTrial query parameter.
     * @return A new instance of {@link Intent} containing all needed values.
     */
    public static Intent buildIntent(final Context context, final boolean includeTrial) {
        // setup the intent
        final Intent intent = new Intent(context, GetPackagesIntentService.class);

        // add the extras
        intent.putExtra("includeTrial", includeTrial);

        // Only this overload sets "includeTrial". The one-argument form leaves it absent.
        return intent;
    }

    /**
     * Default constructor.
     */
    public GetPackagesIntentService() {
        // The worker thread is named after the simple class name.
        super(GetPackagesIntentService.WORKER_NAME);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle result) throws MalformedURLException {
        final UrlBuilder builder = new UrlBuilder(baseUrl)
                .setPath("/api/purchase/initialPaymentOptions");

        // hasExtra tells "not set" apart from false. Without the extra the URL has no query at
        // all, rather than includeTrial=false.
        if (intent.hasExtra("includeTrial")) {
            // The false default never applies, because the extra is known to exist here.
            builder.setQueryFormat("includeTrial=%1$b", intent.getBooleanExtra("includeTrial", false));
        }

        final URL url = builder.build();

        // The four-argument constructor is used, as in the payment option services.
        return new RestRequest(url, HttpMethod.GET, false, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int handleResponse(final HttpResponse response, final Intent intent, final Bundle result) throws JSONException {
        // check the status of the request
        switch (response.getStatusCode()) {
            case HttpURLConnection.HTTP_OK:
                // get the response as string
                final String responseString = response.getResponse();

                // extract the packages from the response
                final Resources res = getResources();
                // The response is a JSON array. A JSON object body throws JSONException out of
                // this method.
                final PaymentOption[] packages = PaymentOption.fromJsonArray(
                        new JSONArray(responseString),
                        res.getBoolean(R.bool.paymentOption_purchaseFlowType_available));

                // add the packages to the result
                result.putParcelableArray("packages", packages);

                // signal success
                return -1;

            // A 204 counts as success with an empty array, so on success "packages" is never
            // missing.
            case HttpURLConnection.HTTP_NO_CONTENT:
                // add the packages to the result
                result.putParcelableArray("packages", new PaymentOption[0]);

                // signal success
                return -1;

            // Any other status returns 0 and puts no "packages" entry.
            default:
                // signal unknown error
                return 0;
        }
    }
}
