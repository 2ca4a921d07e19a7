/*
 * Asks the server whether it holds newer client information, passing two integers taken from the
 * intent. createIntent stores the app and OS versions as int extras and points the intent at this
 * service through the application context. buildRequest reads them back, defaulting to 0, and
 * formats them into the query of a GET request. handleResponse returns -1 for both 200 and 204 and
 * 0 for everything else. Only a 200 body is parsed into AppUpdateInfo, so callers must look at the
 * stored key, not just the return value, to tell whether there is data to read.
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;
import com.quaravex.android.config.dto.AppUpdateInfo;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the current app version and OS version and stores any AppUpdateInfo the server returns.
 */
public class GetUpdatedClientAppInformationIntentService extends ApiRequestIntentService {

    public static final String TAG = GetUpdatedClientAppInformationIntentService.class.getSimpleName();

    private static final String EXTRA_CURRENT_APP_VERSION = "currentAppVersion";
    private static final String EXTRA_OS_VERSION = "osVersion";

    private static final String BUNDLE_APP_INFORMATION = "appInformation";

    /**
     * Both versions are put as int extras so that getIntExtra in buildRequest finds them. A long
     * or string extra under the same key would be read as the default 0.
     */
    public static Intent createIntent(final Context context, final int currentAppVersion, final int osVersion) {
        final Intent intent = new Intent(context, GetUpdatedClientAppInformationIntentService.class);
        intent.putExtra(EXTRA_CURRENT_APP_VERSION, currentAppVersion);
        intent.putExtra(EXTRA_OS_VERSION, osVersion);
        // The Intent constructor already set a component from the given context. This replaces it
        // with one whose package comes from the application context, still naming this class.
        intent.setComponent(new ComponentName(context.getApplicationContext(), GetUpdatedClientAppInformationIntentService.class));
        return intent;
    }

    public GetUpdatedClientAppInformationIntentService() {
        super(TAG);
    }

    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle bundle)
            throws MalformedURLException {
        // If an extra is missing, its value is 0 and the request is sent with that value rather
        // than failing.
        final int currentAppVersion = intent.getIntExtra(EXTRA_CURRENT_APP_VERSION, 0);
        final int osVersion = intent.getIntExtra(EXTRA_OS_VERSION, 0);

        // %d formats the ints in decimal, so an app version of 42 and an OS version of 30 give the
        // query "currentVersion=42&osVersion=30".
        final URL url = new UrlBuilder(baseUrl)
                .setPath("/api/getUpdatedClientAppInformation")
                .setQueryFormat(
                        "currentVersion=%1$d&" +
                        "osVersion=%2$d", currentAppVersion, osVersion)
                .build();
        return new RestRequest(url, HttpMethod.GET, true);
    }

    @Override
    protected int handleResponse(final HttpResponse response, final Intent intent, final Bundle bundle)
            throws JSONException {
        final int errorStatus;

        switch (response.getStatusCode()) {
            case HttpURLConnection.HTTP_OK: {
                final String responseString = response.getResponse();
                // A malformed 200 body throws JSONException out of the method, so neither -1 nor 0
                // is returned.
                final JSONObject jsonObject = new JSONObject(responseString);
                final AppUpdateInfo appInformation = AppUpdateInfo.fromJson(jsonObject);
                bundle.putParcelable(BUNDLE_APP_INFORMATION, appInformation);
                errorStatus = -1;
                break;
            }
            // 204 also counts as success (-1) but stores no AppUpdateInfo, so the key is absent
            // from the bundle in that case.
            case HttpURLConnection.HTTP_NO_CONTENT: {
                errorStatus = -1;
                break;
            }
            // All other statuses, including other 2xx codes, return 0.
            default:
                errorStatus = 0;
                break;
        }

        return errorStatus;
    }

}
