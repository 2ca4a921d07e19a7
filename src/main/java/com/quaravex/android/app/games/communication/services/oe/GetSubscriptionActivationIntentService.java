/*
 * Fetches the activation dialog for one subscription type. newIntent stores the type id as the
 * "subscriptionTypeId" extra. buildRequest reads the id back into
 * /api/subscription/subscriptionType/<id>/activation and adds clientType from Constants.appType.
 * handleResponse maps 200 to an InfoDialog under "subscriptionActivation" with code -1, 404 to
 * code 1, and any other status to 0.
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.games.config.Constants;
import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.dialog.InfoDialog;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSubscriptionActivationIntentService extends ApiRequestIntentService {

	public static final String TAG = GetSubscriptionActivationIntentService.class
			.getSimpleName();

	/**
	 * The id is stored as given under "subscriptionTypeId", and buildRequest reads it back under
	 * the same key, so the two strings must stay identical.
	 */
	public static Intent newIntent(Context context, String subscriptionTypeId) {

		Intent intent = new Intent(context, GetSubscriptionActivationIntentService.class);

		intent.putExtra("subscriptionTypeId", subscriptionTypeId);

		return intent;
	}

	public GetSubscriptionActivationIntentService() {
		super(TAG);
	}

	@Override
	protected RestRequest buildRequest(String endpoint, Intent intent, Bundle resultData)
			throws MalformedURLException {

		String subscriptionTypeId = intent
				.getStringExtra("subscriptionTypeId");

		// Example: an id of "basic" gives the path
		// /api/subscription/subscriptionType/basic/activation, with clientType set to the name()
		// of Constants.appType.
		URL url = new UrlBuilder(endpoint)
				.setPathFormat("/api/subscription/subscriptionType/%1$s/activation", subscriptionTypeId)
				.setQueryFormat("clientType=%1$s", Constants.appType.name()).build();
		
		return new RestRequest(url, HttpMethod.GET, true);
	}

	@Override
	protected int handleResponse(HttpResponse response, Intent intent, Bundle resultData)
			throws JSONException {

		int resultCode = 0;

		switch (response.getStatusCode()) {
			case HttpURLConnection.HTTP_OK : {
				String jsonString = response.getResponse();
				InfoDialog dialog = InfoDialog
						.fromJson(new JSONObject(jsonString));
				resultData.putParcelable("subscriptionActivation",
						dialog);
				resultCode = -1;
				break;
			}
			case HttpURLConnection.HTTP_NOT_FOUND :
				// 1 equals Activity.RESULT_FIRST_USER, which lets the receiver tell a 404 apart
				// from other failures, which return 0.
				resultCode = 1;
				break;
			default :
				resultCode = 0;
		}

		return resultCode;
	}
}
