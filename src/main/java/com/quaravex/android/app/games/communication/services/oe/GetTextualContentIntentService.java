/*
 * Fetches a labelled block of text in a given locale and hands it back as a parcelable
 * ContentBlock. createIntent packs the label and locale as string extras, and buildRequest reads
 * them back to build a GET URL. The label is the last path segment, and the client type and locale
 * go in the query. handleResponse parses a 200 body as a JSON object into ContentBlock and stores
 * it in the bundle, returning -1. Any other status returns 0 and stores nothing.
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
import com.quaravex.android.store.catalog.ContentBlock;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTextualContentIntentService extends ApiRequestIntentService {

    public static final String TAG = GetTextualContentIntentService.class.getSimpleName();

    /**
     * createIntent writes these extra keys and buildRequest reads them, so both must use the same
     * constants; a mismatched key makes getStringExtra return null.
     */
    private static final String EXTRA_LOCALE = "locale";
    private static final String EXTRA_CONTENT_LABEL = "contentLabel";

    /**
     * On success the parsed ContentBlock is stored under this key; for non-200 responses the key
     * is absent.
     */
    private static final String BUNDLE_TEXTUAL_CONTEXT = "textualContext";

    public static Intent createIntent(final Context context, final String contentLabel, final String locale) {
        final Intent intent = new Intent(context, GetTextualContentIntentService.class);
        intent.putExtra(EXTRA_CONTENT_LABEL, contentLabel);
        intent.putExtra(EXTRA_LOCALE, locale);
        return intent;
    }

    public GetTextualContentIntentService() {
        super(TAG);
    }

    @Override
    protected RestRequest buildRequest(final String baseUrl, final Intent intent, final Bundle bundle) throws MalformedURLException {
        // The label is joined into the path with string concatenation, so a label of "about" gives
        // the path "/api/content/textualContent/about".
        final String contentLabel = intent.getStringExtra(EXTRA_CONTENT_LABEL);
        final String locale = intent.getStringExtra(EXTRA_LOCALE);

        final URL url = new UrlBuilder(baseUrl)
                .setPath("/api/content/textualContent/" + contentLabel)
                .setQueryFormat("clientType=%1$s&locale=%2$s", Constants.appType, locale)
                .build();
        return new RestRequest(url, HttpMethod.GET, true);
    }

    @Override
    protected int handleResponse(final HttpResponse response, final Intent intent, final Bundle bundle) throws JSONException {
        final int errorStatus;

        switch (response.getStatusCode()) {
            case HttpURLConnection.HTTP_OK: {
                final String responseString = response.getResponse();
                // If the body is not a JSON object, the JSONObject constructor throws
                // JSONException. The method declares it, so the exception leaves handleResponse
                // instead of returning 0.
                final JSONObject jsonObject = new JSONObject(responseString);
                final ContentBlock textualContent = ContentBlock.fromJson(jsonObject);
                bundle.putParcelable(BUNDLE_TEXTUAL_CONTEXT, textualContent);
                errorStatus = -1;
                break;
            }
            // Every status other than 200, including other 2xx codes, returns 0 and leaves the
            // bundle without content.
            default:
                errorStatus = 0;
                break;
        }

        return errorStatus;
    }

}
