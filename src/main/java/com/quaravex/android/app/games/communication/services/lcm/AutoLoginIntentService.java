/*
 * Performs an auto-login call and turns a successful reply into an access token for the caller.
 * createIntent packs the call details, the app and network description and an optional start URL
 * into Intent extras. processIntent, run by the TimeoutIntentService base, unpacks them, builds
 * one GET URL, sends it through the app's login client and checks the status. A 200 reply is
 * parsed as JSON into an AccessTokenResponse, stored in the result bundle under
 * "accessTokenResponse", and -1 is returned; any other status returns 0 and leaves the bundle
 * untouched. Malformed URLs and bad JSON are not caught here and are thrown on to the base class.
 */
package com.quaravex.android.app.games.communication.services.lcm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.quaravex.android.client.lcm.Portal;
import com.quaravex.android.device.network.NetworkGeneration;
import com.quaravex.android.device.network.NetworkType;
import com.quaravex.android.client.lcm.types.ClientPlatform;
import com.quaravex.android.app.games.communication.services.TimeoutIntentService;
import com.quaravex.android.auth.model.AccessTokenResponse;
import com.quaravex.android.config.dto.RestCallDetails;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.NetworkException;
import com.quaravex.android.http.RequestException;
import com.quaravex.android.http.RestRequest;
import com.quaravex.android.http.TokenRefreshException;
import com.quaravex.android.http.UnauthorizedException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoLoginIntentService extends TimeoutIntentService {

    public static final String TAG = AutoLoginIntentService.class.getSimpleName();

    /**
     * Builds the Intent that starts this service. The three enums are stored by name(), so a null
     * mobileNetworkType, networkSubType or distributionChannel fails here with a
     * NullPointerException; marketingFlavor and startURL may be null.
     */
    public static Intent createIntent(final Context context, final RestCallDetails restCallDetails, final String appIdentifier, final String appVersionName,
                                      final int appVersionCode, final boolean isMobileNetwork, final NetworkGeneration mobileNetworkType,
                                      final NetworkType networkSubType, final ClientPlatform distributionChannel, final Portal marketingFlavor,
                                      final String startURL) {
        final Intent intent = new Intent(context, AutoLoginIntentService.class);
        intent.putExtra("restCallDetails", restCallDetails);
        intent.putExtra("appIdentifier", appIdentifier);
        intent.putExtra("appVersionName", appVersionName);
        intent.putExtra("appVersionCode", appVersionCode);
        intent.putExtra("isMobileNetwork", isMobileNetwork);
        intent.putExtra("mobileNetworkType", mobileNetworkType.name());
        intent.putExtra("networkSubType", networkSubType.name());
        intent.putExtra("distributionChannel", distributionChannel.name());
        // A null flavor is stored as a null string. The marketingFlavor query parameter is added
        // later only when Portal.fromValue returns non-null.
        intent.putExtra("marketingFlavor", (marketingFlavor == null ? null : marketingFlavor.name()));
        intent.putExtra("startURL", startURL);
        return intent;
    }

    public AutoLoginIntentService() {
        super(TAG);
    }

    @Override
    protected int processIntent(final Intent intent, final Bundle result) throws TokenRefreshException, RequestException, NetworkException,
            UnauthorizedException, InterruptedException, MalformedURLException, JSONException {
        // get all the parameters for the request
        final RestCallDetails restCallDetails = intent.getParcelableExtra("restCallDetails");
        final String appIdentifier = intent.getStringExtra("appIdentifier");
        final String appVersionName = intent.getStringExtra("appVersionName");
        final int appVersionCode = intent.getIntExtra("appVersionCode", 0);
        final boolean isMobileNetwork = intent.getBooleanExtra("isMobileNetwork", false);
        // The enum extras are rebuilt with valueOf, so each stored string must match a constant
        // name exactly, and a missing extra makes valueOf throw.
        final NetworkGeneration mobileNetworkType = NetworkGeneration.valueOf(intent.getStringExtra("mobileNetworkType"));
        final NetworkType networkSubType = NetworkType.valueOf(intent.getStringExtra("networkSubType"));
        final ClientPlatform distributionChannel = ClientPlatform.valueOf(intent.getStringExtra("distributionChannel"));
        final Portal marketingFlavor = Portal.fromValue(intent.getStringExtra("marketingFlavor"));
        final String startURL = intent.getStringExtra("startURL");

        // build the URL
        final String baseUrl = restCallDetails.getBaseUrl();
        final String path = restCallDetails.getPath();
        final String accessToken = restCallDetails.getAccessToken();

        // The URL is the base URL, then the path, then the access token as the last path segment,
        // then a fixed query. For example, base "B", path "/login" and token "T" give
        // "B/login/T?appIdentifier=...". The enum values in the query come from getValue() and
        // toString(), not from the names carried in the extras. Locale.US keeps the formatting
        // independent of the device locale.
        String urlString = String.format(
                Locale.US, "%1$s%2$s/%3$s?appIdentifier=%4$s&appVersionName=%5$s&appVersionCode=%6$s&isMobileNetwork=%7$s&mobileNetworkType=%8$s&networkSubType=%9$s&distributionChannel=%10$s", baseUrl, path,
                accessToken, appIdentifier, appVersionName, appVersionCode, isMobileNetwork, mobileNetworkType.getValue(),
                networkSubType.getValue(), distributionChannel.toString());
        if (marketingFlavor != null) {
            urlString = String.format(Locale.US, "%1$s&marketingFlavor=%2$s", urlString, marketingFlavor.toString());
        }
        // startURL is percent-encoded because it is itself a URL; left unencoded, its own "?" and
        // "&" would split the outer query. For example, "a/b?c=d" is appended as "a%2Fb%3Fc%3Dd".
        // A null or empty start URL adds nothing.
        if (!TextUtils.isEmpty(startURL)) {
            urlString = String.format(Locale.US, "%1$s&startURL=%2$s", urlString, Uri.encode(startURL));
        }
        final URL url = new URL(urlString);
        // send the request
        final RestRequest request = new RestRequest(url,  HttpMethod.GET, false, false, false)
                .addHeader("X-MM-CORRELATION-ID", UUID.randomUUID().toString())
                .setMaxRedirects(5)
                .setFollowRedirects(true);
        configureTimeouts(request);
        // The X-IMSI header is sent only when the app returns an IMSI; otherwise the request goes
        // out without that header.
        final String imsi = getApp().getImsi();
        if (imsi != null) {
            request.addHeader("X-IMSI", imsi);
        }
        final HttpResponse httpResponse = getApp().getLoginClient().execute(request);
        // handle the response
        switch (httpResponse.getStatusCode()) {
            // Only 200 counts as success. Its body must be a JSON object, or a JSONException
            // escapes from processIntent.
            case 200:
                final String responseString = httpResponse.getResponse();
                final AccessTokenResponse accessTokenResponse = AccessTokenResponse.fromJson(new JSONObject(responseString));
                result.putParcelable("accessTokenResponse", accessTokenResponse);
                return -1;
            default:
                return 0;
        }
    }

}
