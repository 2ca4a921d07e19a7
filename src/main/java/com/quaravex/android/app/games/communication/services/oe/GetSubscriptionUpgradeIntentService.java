/*
 * Fetches the upgrade dialog for a subscription type. newIntent stores the type id, buildRequest
 * puts it into /api/subscription/subscriptionType/<id>/upgrade, and handleResponse parses a 200
 * body into an UpgradeDialog under "subscriptionUpgrade" with code -1. A 404 returns 1, and any
 * other status returns 0.
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.games.config.Constants;
import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.dialog.UpgradeDialog;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSubscriptionUpgradeIntentService extends ApiRequestIntentService {

	public static final String TAG = GetSubscriptionUpgradeIntentService.class
			.getSimpleName();

	public static Intent newIntent(Context context, String subscriptionTypeId) {
		
		Intent intent = new Intent(context, GetSubscriptionUpgradeIntentService.class);
		
		intent.putExtra("subscriptionTypeId", subscriptionTypeId);
		
		return intent;
	}
	
	public GetSubscriptionUpgradeIntentService() {
		super(TAG);
	}
	
	@Override
	protected RestRequest buildRequest(String endpoint, Intent intent, Bundle resultData)
			throws MalformedURLException {
		
		// Same extra key that newIntent writes; a mismatch would leave the id missing from the
		// path.
		String subscriptionTypeId = intent.getStringExtra("subscriptionTypeId");
		
		// Of the services shown, only this one adds androidType, with the fixed value NEW; the
		// query reads clientType=X&androidType=NEW, where X is the name() of Constants.appType.
		URL url = new UrlBuilder(endpoint)
						.setPathFormat("/api/subscription/subscriptionType/%1$s/upgrade", subscriptionTypeId)
						.setQueryFormat("clientType=%1$s&androidType=%2$s", Constants.appType.name(), "NEW")
						.build();
		
		return new RestRequest(url, HttpMethod.GET, true);
	}

	@Override
	protected int handleResponse(HttpResponse response, Intent intent, Bundle resultData)
			throws JSONException {

		int resultCode = 0;

		switch (response.getStatusCode()) {
			// The case has no braces, so jsonString and dialog are in scope for the rest of the
			// switch block; redeclaring either name in a later case would not compile.
			case HttpURLConnection.HTTP_OK :
				String jsonString = response.getResponse();
				UpgradeDialog dialog = UpgradeDialog.fromJson(new JSONObject(jsonString));
				resultData.putParcelable("subscriptionUpgrade", dialog);
				resultCode = -1;
				break;
			
			case HttpURLConnection.HTTP_NOT_FOUND:
				resultCode = 1;
			break;
			
			default:
				// Repeats the initial 0, so any other status, such as 500, returns 0 and leaves
				// resultData without a dialog.
				resultCode = 0;
		}

		return resultCode;
	}
}
