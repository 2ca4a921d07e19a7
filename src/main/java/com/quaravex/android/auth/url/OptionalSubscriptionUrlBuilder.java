/*
 * Builds an address from a base URL and a path with an access_token parameter, adding
 * subscriptionTypeId only when it is non-empty.
 */
package com.quaravex.android.auth.url;

import android.net.Uri;
import android.text.TextUtils;

public class OptionalSubscriptionUrlBuilder
{
    private String baseUrl;
    private String path;
    private String accessToken;
    private String subscriptionTypeId;

    public OptionalSubscriptionUrlBuilder(String baseUrl, String path, String accessToken, String subscriptionTypeId)
    {
        this.baseUrl = baseUrl;
        this.path = path;
        this.accessToken = accessToken;
        this.subscriptionTypeId = subscriptionTypeId;
    }

    public String build()
    {
        // withAppendedPath adds path as already-encoded text, so slashes in it create further path
        // segments.
        Uri.Builder builder = Uri.withAppendedPath(Uri.parse(baseUrl), path).buildUpon();
        builder.appendQueryParameter("access_token", accessToken);
        if(!TextUtils.isEmpty(subscriptionTypeId))
        {
            builder.appendQueryParameter("subscriptionTypeId", subscriptionTypeId);
        }
        return builder.toString();
    }
}
