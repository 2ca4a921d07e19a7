/*
 * Fetches a textual content group by label and locale and returns it as a ContentGroup. newIntent
 * stores both values as extras. buildRequest appends the label to
 * /api/content/textualContentGroup/ and sends clientType and locale as query parameters. A 200
 * body is parsed and stored under "textualContextGroup" with code -1, and every other status
 * returns 0.
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.games.config.Constants;
import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.store.catalog.ContentGroup;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTextualContentGroupIntentService extends ApiRequestIntentService {

	public static final String TAG = GetTextualContentGroupIntentService.class
			.getSimpleName();

	/**
	 * Both arguments are stored as given, and buildRequest reads them back under the same keys.
	 */
	public static Intent newIntent(Context context, String groupLabel, String locale) {

		Intent intent = new Intent(context, GetTextualContentGroupIntentService.class);

		intent.putExtra("groupLabel", groupLabel);
		intent.putExtra("locale", locale);

		return intent;
	}

	public GetTextualContentGroupIntentService() {
		super(TAG);
	}

	@Override
	protected RestRequest buildRequest(String endpoint, Intent intent,
			Bundle resultData) throws MalformedURLException {

		String groupLabel = intent.getStringExtra("groupLabel");
		String locale = intent.getStringExtra("locale");

		// The label is joined by plain string concatenation with no escaping on this line, so a
		// null label becomes the text null in the path. Constants.appType is passed as the object
		// itself rather than its name() as in the subscription services, and locale fills %2$s.
		URL url = new UrlBuilder(endpoint).setPath("/api/content/textualContentGroup/" + groupLabel)
						.setQueryFormat("clientType=%1$s&locale=%2$s", Constants.appType, locale).build();

		return new RestRequest(url, HttpMethod.GET, true);
	}

	@Override
	protected int handleResponse(HttpResponse response, Intent intent, Bundle resultData)
			throws JSONException {

		// Any status other than 200, including 404 and 204, returns 0 and adds nothing to
		// resultData.
		int resultCode = 0;

		switch (response.getStatusCode()) {
			case HttpURLConnection.HTTP_OK : {
				String jsonString = response.getResponse();
				ContentGroup contentGroup = ContentGroup.fromJson(new JSONObject(jsonString));
				
				// Readers must use this exact key, spelled textualContextGroup.
				resultData.putParcelable("textualContextGroup", contentGroup);

				resultCode = -1;

				break;
			}
		}

		return resultCode;
	}
}
