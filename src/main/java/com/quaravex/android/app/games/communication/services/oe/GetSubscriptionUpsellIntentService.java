/*
 * Fetches the upsell confirmation dialog for a subscription type. The type id goes from newIntent
 * through the "subscriptionTypeId" extra into the path
 * /api/subscription/subscriptionType/<id>/upsell, with clientType as the query. A 200 body becomes
 * a ConfirmDialog under "subscriptionUpsell" with code -1. A 404 returns 1, and anything else
 * returns 0.
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.games.config.Constants;
import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.dialog.ConfirmDialog;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSubscriptionUpsellIntentService extends ApiRequestIntentService {

	public static final String TAG = GetSubscriptionUpsellIntentService.class
			.getSimpleName();

	public static Intent newIntent(Context context, String subscriptionTypeId) {
		
		Intent intent = new Intent(context, GetSubscriptionUpsellIntentService.class);
		
		intent.putExtra("subscriptionTypeId", subscriptionTypeId);
		
		return intent;
	}
	
	public GetSubscriptionUpsellIntentService() {
		super(TAG);
	}
	
	@Override
	protected RestRequest buildRequest(String endpoint, Intent intent, Bundle resultData)
			throws MalformedURLException {
		
		String subscriptionTypeId = intent.getStringExtra("subscriptionTypeId");
		// Example: an id of "family" gives /api/subscription/subscriptionType/family/upsell with
		// clientType set to the name() of Constants.appType.
		URL url = new UrlBuilder(endpoint)
						.setPathFormat("/api/subscription/subscriptionType/%1$s/upsell", subscriptionTypeId)
						.setQueryFormat("clientType=%1$s", Constants.appType.name())
						.build();
		
		return new RestRequest(url, HttpMethod.GET, true);
	}

	@Override
	protected int handleResponse(HttpResponse response, Intent intent, Bundle resultData)
			throws JSONException {

		int resultCode = 0;

		switch (response.getStatusCode()) {
			// Without braces, the locals declared in this case stay in scope for the rest of the
			// switch, so later cases must not reuse their names.
			case HttpURLConnection.HTTP_OK :
				String jsonString = response.getResponse();
				// A non-object body throws JSONException, which propagates before the bundle is
				// filled or -1 is set.
				ConfirmDialog dialog = ConfirmDialog.fromJson(new JSONObject(jsonString));
				resultData.putParcelable("subscriptionUpsell", dialog);
				resultCode = -1;
				break;
			
			case HttpURLConnection.HTTP_NOT_FOUND:
				// 1 equals Activity.RESULT_FIRST_USER and keeps a 404 distinct from the generic
				// failure code 0.
				resultCode = 1;
			break;
			
			default:
				resultCode = 0;
		}

		return resultCode;
	}
}
