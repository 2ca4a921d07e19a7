/*
 * Fetches the wallet's subscription status, optionally with the subscription list, and returns it
 * as a SubscriptionStatus under "subscriptionInfo". newIntent records the include flag and an
 * optional Parcelable cookie as extras. buildRequest turns the flag into the inclSubscriptions
 * query parameter on /api/wallet/subscriptionInfo. For a 200 response, handleResponse parses the
 * body together with three boolean resource flags; every other status returns 0.
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.wallet.model.SubscriptionStatus;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;

import dz.ooredoo.android.app.store.R;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSubscriptionInfoIntentService extends ApiRequestIntentService {
	
	public static final String TAG = GetSubscriptionInfoIntentService.class
			.getSimpleName();

	/**
	 * Convenience overload that passes a null cookie.
	 */
	public static Intent newIntent(Context context,
			boolean includeSubscriptions) {
		return newIntent(context, includeSubscriptions, null);
	}

	public static Intent newIntent(Context context,
			boolean includeSubscriptions, Parcelable cookie) {
		Intent intent = new Intent(context, GetSubscriptionInfoIntentService.class);

		intent.putExtra("inclSubscriptions", includeSubscriptions);
		// The cookie is stored as given, including null; neither buildRequest nor handleResponse
		// in this class reads it back.
		intent.putExtra("cookie", cookie);
		
		return intent;
	}
	
	public GetSubscriptionInfoIntentService() {
		super(TAG);
	}

	@Override
	protected RestRequest buildRequest(String endpoint, Intent intent,
			Bundle resultData) throws MalformedURLException {

		// Defaults to false when the extra is missing, so an intent not built by newIntent asks
		// for the status without subscriptions.
		boolean includeSubscriptions = intent.getBooleanExtra(
				"inclSubscriptions", false);

		// The %1$b conversion renders the flag as the text true or false, e.g.
		// inclSubscriptions=true.
		URL url = new UrlBuilder(endpoint)
				.setPath("/api/wallet/subscriptionInfo")
				.setQueryFormat("inclSubscriptions=%1$b", includeSubscriptions)
				.build();

		// Uses the four-argument RestRequest constructor with both flags false, whereas most
		// services here pass a single true.
		return new RestRequest(url, HttpMethod.GET, false, false);
	}

	@Override
	protected int handleResponse(HttpResponse response, Intent intent,
			Bundle resultData) throws JSONException {

		int resultCode = 0;

		switch (response.getStatusCode()) {
			case HttpURLConnection.HTTP_OK : {

				String jsonString = response.getResponse();
				// The three resource booleans are passed positionally and must stay in the order
				// SubscriptionStatus.fromJson expects.
				SubscriptionStatus subscriptionStatus = SubscriptionStatus
						.fromJson(new JSONObject(jsonString),
								getResources()
										.getBoolean(
												R.bool.subscriptionInfo_isShareEnabled_available),
								getResources()
										.getBoolean(
												R.bool.subscriptionInfo_isTutorialEnabled_available),
								getResources()
										.getBoolean(
												R.bool.subscription_purchaseFlowType_available));

				resultData.putParcelable("subscriptionInfo",
						subscriptionStatus);

				resultCode = -1;
				break;
			}
		}

		return resultCode;
	}
}
