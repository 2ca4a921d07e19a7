/*
 * Fetches the call details for the subscribe dialog with a GET on
 * /api/purchase/subscribeDialogCallDetails. For a 200 response, the body is parsed into a
 * RestCallDetails and stored under "restCallDetails". No extras are read, so newIntent only names
 * the service class.
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.config.dto.RestCallDetails;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;
import com.quaravex.android.app.games.utils.url.UrlBuilder;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSubscribeDialogCallDetailsIntentService extends ApiRequestIntentService {

	public static final String TAG = GetSubscribeDialogCallDetailsIntentService.class
			.getSimpleName();

	public static Intent newIntent(Context context) {

		return new Intent(context, GetSubscribeDialogCallDetailsIntentService.class);
	}

	public GetSubscribeDialogCallDetailsIntentService() {
		super(TAG);
	}

	@Override
	protected RestRequest buildRequest(String endpoint, Intent intent, Bundle resultData)
			throws MalformedURLException {

		URL url = new UrlBuilder(endpoint).setPath("/api/purchase/subscribeDialogCallDetails").build();

		return new RestRequest(url, HttpMethod.GET, false);
	}

	@Override
	protected int handleResponse(HttpResponse response, Intent intent, Bundle resultData)
			throws JSONException {

		// Stays 0 for every non-200 status, because this service has no separate 404 code, unlike
		// the activation and upgrade services.
		int resultCode = 0;

		switch (response.getStatusCode()) {
			case HttpURLConnection.HTTP_OK : {
				String jsonString = response.getResponse();
				// resultCode becomes -1 before parsing, but a JSONException thrown by the next
				// line propagates before the return, so a bad body never yields -1 with an empty
				// bundle.
				resultCode = -1;
				// The second fromJson argument is a fixed true rather than a resource flag.
				RestCallDetails dialog = RestCallDetails.fromJson(new JSONObject(jsonString), true);
				resultData.putParcelable("restCallDetails", dialog);
				break;
			}
		}

		return resultCode;
	}
}
