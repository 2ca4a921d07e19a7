/*
 * Fetches the subscription teaser popup from /api/cms/teaserPopup, tagged with the client type,
 * and returns it as a SubscriptionTeaserPopup under "teaserPopup". No extras are needed. A 200
 * body is parsed together with one boolean resource flag and yields -1, a 404 yields 1, and any
 * other status yields 0.
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.games.config.Constants;
import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.cms.dto.SubscriptionTeaserPopup;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;

import dz.ooredoo.android.app.store.R;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSubscriptionTeaserPopupIntentService extends ApiRequestIntentService {

	public static final String TAG = GetSubscriptionTeaserPopupIntentService.class
			.getSimpleName();

	public static Intent newIntent(Context context) {

		return new Intent(context, GetSubscriptionTeaserPopupIntentService.class);
	}

	public GetSubscriptionTeaserPopupIntentService() {
		super(TAG);
	}

	@Override
	protected RestRequest buildRequest(String endpoint, Intent intent,
			Bundle resultData) throws MalformedURLException {

		// The path is fixed and only clientType varies, taken from the name() of
		// Constants.appType; unlike the per-type subscription services, no id goes into the path.
		URL url = new UrlBuilder(endpoint).setPath("/api/cms/teaserPopup")
				.setQueryFormat("clientType=%1$s", Constants.appType.name())
				.build();

		return new RestRequest(url, HttpMethod.GET, true);
	}

	@Override
	protected int handleResponse(HttpResponse response, Intent intent,
			Bundle resultData) throws JSONException {

		int resultCode = 0;

		switch (response.getStatusCode()) {
			case HttpURLConnection.HTTP_OK : {
				String jsonString = response.getResponse();
				SubscriptionTeaserPopup teaserPopup = SubscriptionTeaserPopup
						.fromJson(
								new JSONObject(jsonString),
								getResources().getBoolean(R.bool.paymentOption_purchaseFlowType_available));

				resultData.putParcelable("teaserPopup", teaserPopup);

				resultCode = -1;
				break;
			}
			case HttpURLConnection.HTTP_NOT_FOUND :
				// A 404 returns 1 so the caller can tell it apart from other failures, which
				// return 0 with no popup in resultData.
				resultCode = 1;
				break;
			default :
				resultCode = 0;
		}

		return resultCode;
	}
}
