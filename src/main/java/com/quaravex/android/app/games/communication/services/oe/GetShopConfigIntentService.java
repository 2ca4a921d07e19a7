/*
 * Fetches the shop (paywall) configuration and hands it back through a result bundle. buildRequest
 * turns the given endpoint into a GET on /api/shopConfig. For a 200 response, handleResponse
 * combines the JSON body with fifteen boolean resource flags into a PaywallConfig and stores it
 * under "shopConfig". The request takes no parameters, so no intent extras are written or read.
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.config.dto.PaywallConfig;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;
import com.quaravex.android.app.games.utils.url.UrlBuilder;

import dz.ooredoo.android.app.store.R;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GetShopConfigIntentService extends ApiRequestIntentService {

	/**
	 * Simple class name, passed to the superclass constructor as the service name.
	 */
	public static final String TAG = GetShopConfigIntentService.class
			.getSimpleName();

	/**
	 * Builds an explicit intent for this service and adds no extras, because buildRequest needs
	 * nothing from the intent.
	 */
	public static Intent newIntent(Context context) {

		return new Intent(context, GetShopConfigIntentService.class);
	}
	
	public GetShopConfigIntentService() {
		super(TAG);
	}

	@Override
	protected RestRequest buildRequest(String endpoint, Intent intent,
			Bundle resultData) throws MalformedURLException {

		// Only the path is set, with no query string, unlike the subscription services in this
		// package that add clientType.
		URL url = new UrlBuilder(endpoint).setPath("/api/shopConfig").build();

		return new RestRequest(url, HttpMethod.GET, true);
	}

	@Override
	protected int handleResponse(HttpResponse response, Intent intent,
			Bundle resultData) throws JSONException {

		// Starts at 0, so any status other than 200, such as 204, 404 or 500, returns 0 and leaves
		// resultData unchanged.
		int resultCode = 0;

		switch (response.getStatusCode()) {
			case HttpURLConnection.HTTP_OK :
				String jsonString = response.getResponse();
				// The flags are read from boolean resources and passed positionally, so their
				// order must match the parameter order of PaywallConfig.fromJson. A body that is
				// not a JSON object makes the JSONObject constructor throw JSONException, which
				// propagates before anything is put into resultData.
				PaywallConfig shopConfig = PaywallConfig.fromJson(new JSONObject(
								jsonString),
								getResources()
										.getBoolean(
												R.bool.popupConfig_subPagePromotionFallbackToPrePurchaseEnabled_available),
								getResources()
										.getBoolean(
												R.bool.popupConfig_articlePurchasePrePurchaseEnabled_available),
								getResources()
										.getBoolean(
												R.bool.popupConfig_articlePurchaseRepurchaseReminderEnabled_available),
								getResources()
										.getBoolean(
												R.bool.popupConfig_articlePurchaseUpgradeEnabled_available),
								getResources()
										.getBoolean(
												R.bool.popupConfig_articlePurchasePromotionFallbackToPrePurchaseEnabled_available),
								getResources()
										.getBoolean(
												R.bool.subscriptionsPageConfig_termsAndConditionsEnabled_available),
								getResources()
										.getBoolean(
												R.bool.subscriptionsPageConfig_termsOfUseEnabled_available),
								getResources()
										.getBoolean(
												R.bool.subscriptionsPageConfig_privacyPolicyEnabled_available),
								getResources().getBoolean(
										R.bool.shopConfig_helpPageConfig_available),
								getResources().getBoolean(
										R.bool.shopConfig_legalConfig_available),
								getResources()
										.getBoolean(
												R.bool.shopConfig_tutorialConfig_available),
								getResources()
										.getBoolean(
												R.bool.shopConfig_shareConfig_available),
								getResources()
										.getBoolean(
												R.bool.shopConfig_gameDetailsConfig_available), getResources().getBoolean(
													R.bool.shopConfig_subscriptionTeaserPopup_available),
								getResources()
										.getBoolean(
												R.bool.shopConfig_subscriptionPromoTermsAndConditions_available));

				resultData.putParcelable("shopConfig", shopConfig);
				// -1 is the value of Android's Activity.RESULT_OK and marks success; it is set
				// only after the config has been parsed and stored.
				resultCode = -1;
				break;
		}

		return resultCode;
	}
}
