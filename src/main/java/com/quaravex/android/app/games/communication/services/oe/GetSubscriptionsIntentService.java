/*
 * Fetches the wallet's subscription list from /api/wallet/subscriptions and returns it as an
 * ArrayList of Subscription under "subscriptions". The body must be a JSON array, and each element
 * is parsed with one boolean resource flag. Both 200 and 204 count as success (-1), and a 204
 * yields an empty list. Any other status returns 0 and stores no list.
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.wallet.model.Subscription;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;
import com.quaravex.android.logging.Logger;

import dz.ooredoo.android.app.store.R;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class GetSubscriptionsIntentService extends ApiRequestIntentService {

	public static final String TAG = GetSubscriptionsIntentService.class
			.getSimpleName();

	public static Intent newIntent(Context context) {
		return new Intent(context, GetSubscriptionsIntentService.class);
	}
	
	public GetSubscriptionsIntentService() {
		super(TAG);
	}
	
	@Override
	protected RestRequest buildRequest(String endpoint, Intent intent,
			Bundle resultData) throws MalformedURLException {
		
		// activeOnly is always false: String.valueOf(false) gives the text false, so the query is
		// activeOnly=false.
		URL url = new UrlBuilder(endpoint)
						.setPath("/api/wallet/subscriptions")
						.setQueryFormat("activeOnly=%1$s", String.valueOf(false))
						.build();

		// Four-argument RestRequest with both flags false, matching the subscription info service.
		return new RestRequest(url, HttpMethod.GET, false, false);
	}

	@Override
	protected int handleResponse(HttpResponse response, Intent intent,
			Bundle resultData) throws JSONException {

		int resultCode = 0;
		
		switch (response.getStatusCode()) {
			case HttpURLConnection.HTTP_OK : {
				String jsonString = response.getResponse();
				
				// A body that is not a JSON array, for example a JSON object, makes this throw
				// JSONException.
				JSONArray subscriptionsArray = new JSONArray(jsonString);
				ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();
				
				// Any element that is not a JSON object makes getJSONObject throw, so one bad
				// entry aborts the whole list instead of being skipped.
				for (int i = 0; i < subscriptionsArray.length(); i++) {
					Subscription subscription = Subscription.fromJson(subscriptionsArray.getJSONObject(i), 
							getResources().getBoolean(R.bool.subscription_purchaseFlowType_available));

					subscriptions.add(subscription);
				}
				
				// Locale.US keeps the count in ASCII digits whatever the device locale, e.g. "Got
				// 3 subscriptions.".
				Logger.info(String.format(Locale.US, "Got %1$d subscriptions.", subscriptions.size()));

				resultData.putParcelableArrayList(
						"subscriptions", subscriptions);
				resultCode = -1;
				break;
			}
			case HttpURLConnection.HTTP_NO_CONTENT : {
				// A 204 has no body to parse, so an empty list is stored instead, and readers of
				// "subscriptions" get a list on every success.
				resultData.putParcelableArrayList(
						"subscriptions",
						new ArrayList<Subscription>());

				resultCode = -1;
				break;
			}
		}

		return resultCode;
	}
}
