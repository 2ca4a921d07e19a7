/*
 * Redeems a subscription voucher on the OE server and reports the outcome as a numeric result
 * code. createIntent stores the code under "voucherCode", and buildRequest puts it, URL-encoded,
 * into the path of a form POST that carries the client type. handleResponse turns the status into
 * RESULT_OK plus the credit count, or into a small error number.
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quaravex.android.app.games.config.Constants;
import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemSubscriptionVoucherIntentService extends ApiRequestIntentService
{
    public static final String TAG = RedeemSubscriptionVoucherIntentService.class.getSimpleName();

    public static Intent createIntent(final Context context, final String voucherCode)
    {
        final Intent intent = new Intent(context, RedeemSubscriptionVoucherIntentService.class);
        intent.putExtra("voucherCode", voucherCode);
        return intent;
    }

    public RedeemSubscriptionVoucherIntentService()
    {
        super(TAG);
    }

    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle resultData) throws MalformedURLException
    {
        final String voucherCode = intent.getStringExtra("voucherCode");

        // Uri.encode escapes characters that would break the path, e.g. "AB 12/3" becomes
        // "AB%2012%2F3", so the code stays a single path segment.
        final URL url = new UrlBuilder(baseUrl).setPath("/api/voucher/redeemSubscriptionVoucher/" + Uri.encode(voucherCode)).build();

        // Create the request
        final RestRequest request = new RestRequest(url, HttpMethod.POST_FORM, false, false)
                .addFormField("clientType", Constants.appType.name());

        return request;
    }

    @Override
    protected int handleResponse(final HttpResponse response, final Intent intent, final Bundle resultData) throws JSONException
    {
        final int resultCode;
        switch (response.getStatusCode())
        {
            case 200:
                // Success

                // Parse the JSON
                final String responseJson = response.getResponse();
                // A body that is not a JSON object, or one without "creditCount", throws
                // JSONException here, which leaves processIntent instead of producing a result
                // code.
                final JSONObject jsonObject = new JSONObject(responseJson);

                // transfer the credit count to the result bundle
                final String creditCount = jsonObject.getString("creditCount");
                resultData.putString("creditCount", creditCount);

                resultCode = Activity.RESULT_OK;
                break;

            // Known failure statuses map to distinct codes: 404 gives 2, and 432 to 438 give 3 to
            // 9, i.e. status minus 429 (436 gives 7). This leaves 0 for unknown statuses and 1 for
            // the base class's no-response case.
            case 404:
                resultCode = 2;
                break;

            case 432:
                resultCode = 3;
                break;

            case 433:
                resultCode = 4;
                break;

            case 434:
                resultCode = 5;
                break;

            case 435:
                resultCode = 6;
                break;

            case 436:
                resultCode = 7;
                break;

            case 437:
                resultCode = 8;
                break;

            case 438:
                resultCode = 9;
                break;

            // Any other status, including other 2xx codes, yields 0 and leaves "creditCount"
            // unset.
            default:
                resultCode = 0;
                break;
        }

        return resultCode;
    }
}
