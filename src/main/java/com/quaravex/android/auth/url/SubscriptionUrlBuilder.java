/*
 * Builds a base URL plus path with access_token and subscriptionTypeId parameters. Both are always
 * added, unlike the optional builder, which drops an empty type id.
 */
package com.quaravex.android.auth.url;

import android.net.Uri;

public class SubscriptionUrlBuilder
{
    private String baseUrl;
    private String path;
    private String accessToken;
    private String subscriptionTypeId;

    public SubscriptionUrlBuilder(String baseUrl, String path, String accessToken, String subscriptionTypeId)
    {
        this.baseUrl = baseUrl;
        this.path = path;
        this.accessToken = accessToken;
        this.subscriptionTypeId = subscriptionTypeId;
    }

    public String build()
    {
        // As in the optional builder, path is appended as already-encoded text.
        Uri.Builder builder = Uri.withAppendedPath(Uri.parse(baseUrl), path).buildUpon();
        builder.appendQueryParameter("access_token", accessToken)
               .appendQueryParameter("subscriptionTypeId", subscriptionTypeId);
        return builder.toString();
    }
}
