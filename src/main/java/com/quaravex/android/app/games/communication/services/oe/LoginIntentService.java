/*
 * Exchanges a login code for a session token. createIntent stores the MSISDN, the grant type as
 * its enum name, and the code as string extras. buildRequest uses a boolean resource to choose
 * between two GET URLs on /api/login: one sends msisdn, codeType, code and clientType, the other
 * only code and clientType. On 200, handleResponse parses the body into SessionToken with two more
 * boolean resource flags, stores it and returns -1. The resource flags let one code base send and
 * parse different fields per build configuration.
 */
package com.quaravex.android.app.games.communication.services.oe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.games.config.Constants;
import com.quaravex.android.app.games.utils.url.UrlBuilder;
import com.quaravex.android.http.HttpMethod;
import com.quaravex.android.http.HttpResponse;
import com.quaravex.android.http.RestRequest;
import com.quaravex.android.api.ApiClient;
import com.quaravex.android.config.dto.SessionToken;

import dz.ooredoo.android.app.store.R;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginIntentService extends ApiRequestIntentService {

    public static final String TAG = LoginIntentService.class.getSimpleName();

    private static final String EXTRA_MSISDN = "msisdn";
    private static final String EXTRA_CODE_TYPE = "codeType";
    private static final String EXTRA_CODE = "code";

    private static final String BUNDLE_LOGIN_INFO = "loginInfo";

    /**
     * codeType must be non-null because name() is called on it directly. A null grant type throws
     * NullPointerException before the intent exists.
     */
    public static Intent createIntent(final Context context, final String msisdn,
                                      final ApiClient.GrantType codeType, final String code) {
        final Intent intent = new Intent(context, LoginIntentService.class);
        intent.putExtra(EXTRA_MSISDN, msisdn);
        // The enum is stored by its name string, so buildRequest can read it with getStringExtra
        // and place it in the query as is.
        intent.putExtra(EXTRA_CODE_TYPE, codeType.name());
        intent.putExtra(EXTRA_CODE, code);
        return intent;
    }

    public LoginIntentService() {
        super(TAG);
    }

    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle bundle) throws MalformedURLException {
        final String msisdn = intent.getStringExtra(EXTRA_MSISDN);
        final String codeType = intent.getStringExtra(EXTRA_CODE_TYPE);
        final String code = intent.getStringExtra(EXTRA_CODE);

        // When the flag is true, every extra is sent, in the order msisdn, codeType, code, then
        // clientType. When it is false, the msisdn and codeType read above are ignored and only
        // the code and client type reach the server.
        final URL url = getResources().getBoolean(R.bool.login_msisdnAndCodeType_required)
                ? // have MSISDN && code type
                new UrlBuilder(baseUrl)
                        .setPath("/api/login")
                        .setQueryFormat(
                                "msisdn=%1$s&" +
                                "codeType=%2$s&" +
                                "code=%3$s&" +
                                "clientType=%4$s", msisdn, codeType, code, Constants.appType)
                        .build()
                : // do NOT have MSISDN && code type
                new UrlBuilder(baseUrl)
                        .setPath("/api/login")
                        .setQueryFormat(
                                "&code=%1$s&" +
                                "clientType=%2$s", code, Constants.appType)
                        .build();

        return new RestRequest(url, HttpMethod.GET, false, false, false).setPriority(true);
    }

    @Override
    protected int handleResponse(final HttpResponse response, final Intent intent, final Bundle bundle) throws JSONException {
        final int errorStatus;

        switch (response.getStatusCode()) {
            case HttpURLConnection.HTTP_OK: {
                final String responseString = response.getResponse();
                final JSONObject jsonObject = new JSONObject(responseString);
                // Both flags are read from resources on every 200 and passed to
                // SessionToken.fromJson along with the parsed object.
                final SessionToken loginInfo = SessionToken.fromJson(jsonObject
                        , getResources().getBoolean(R.bool.loginInfo_userIdentityInfo_available)
                        , getResources().getBoolean(R.bool.loginInfo_uuid_available));
                bundle.putParcelable(BUNDLE_LOGIN_INFO, loginInfo);
                errorStatus = -1;
                break;
            }
            // Any status other than 200 returns 0 and stores no SessionToken.
            default:
                errorStatus = 0;
                break;
        }

        return errorStatus;
    }

}
