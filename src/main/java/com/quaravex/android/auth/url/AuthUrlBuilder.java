/*
 * Assembles the login page address. The base URL gets query parameters for language, app identity
 * and version, network state and distribution channel, plus an optional marketing flavor and start
 * URL. All inputs are fixed in the constructor, so build returns the same string each time it is
 * called.
 */
package com.quaravex.android.auth.url;

import android.net.Uri;
import android.text.TextUtils;

import com.quaravex.android.client.lcm.Portal;
import com.quaravex.android.client.lcm.types.ClientPlatform;
import com.quaravex.android.device.network.NetworkGeneration;
import com.quaravex.android.device.network.NetworkType;

public class AuthUrlBuilder
{
    private String baseUrl;
    private String language;
    private String appIdentifier;
    private String appVersionName;
    /**
     * Sent as decimal text via String.valueOf; for example, 42 becomes "42".
     */
    private int appVersionCode;
    private boolean isMobileNetwork;
    private NetworkGeneration mobileNetworkType;
    private NetworkType mobileNetworkSubType;
    private ClientPlatform distributionChannel;
    private Portal marketingFlavor;
    private String startUrl;

    public AuthUrlBuilder(String baseUrl,
                          String language,
                          String appIdentifier,
                          String appVersionName,
                          int appVersionCode,
                          boolean isMobileNetwork,
                          NetworkGeneration mobileNetworkType,
                          NetworkType mobileNetworkSubType,
                          ClientPlatform distributionChannel,
                          Portal marketingFlavor,
                          String startUrl)
    {
        this.baseUrl = baseUrl;
        this.language = language;
        this.appIdentifier = appIdentifier;
        this.appVersionName = appVersionName;
        this.appVersionCode = appVersionCode;
        this.isMobileNetwork = isMobileNetwork;
        this.mobileNetworkType = mobileNetworkType;
        this.mobileNetworkSubType = mobileNetworkSubType;
        this.distributionChannel = distributionChannel;
        this.marketingFlavor = marketingFlavor;
        this.startUrl = startUrl;
    }

    public String build()
    {
        // Uri.Builder percent-encodes each value and appends it after any query already in
        // baseUrl.
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        // The network values use getValue() while the platform enum is sent by name(). These three
        // fields are dereferenced unconditionally, so they must be non-null.
        builder.appendQueryParameter("lang", language)
               .appendQueryParameter("appIdentifier", appIdentifier)
               .appendQueryParameter("appVersionName", appVersionName)
               .appendQueryParameter("appVersionCode", String.valueOf(appVersionCode))
               .appendQueryParameter("isMobileNetwork", String.valueOf(isMobileNetwork))
               .appendQueryParameter("mobileNetworkType", mobileNetworkType.getValue())
               .appendQueryParameter("mobileNetworkSubType", mobileNetworkSubType.getValue())
               .appendQueryParameter("distributionChannel", distributionChannel.name());
        // The last two parameters are optional: marketingFlavor is skipped when null, and startUrl
        // when null or empty. startUrl is sent under the key startURL.
        if(marketingFlavor != null)
        {
            builder.appendQueryParameter("marketingFlavor", marketingFlavor.name());
        }
        if(!TextUtils.isEmpty(startUrl))
        {
            builder.appendQueryParameter("startURL", startUrl);
        }
        return builder.toString();
    }
}
