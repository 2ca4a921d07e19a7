/*
 * Reads the install referrer extra, extracts its utm_campaign value and reports it through the
 * tracker. Missing extras, an empty referrer, a missing campaign or a parse error end handling
 * without tracking.
 */
package com.quaravex.android.app.games.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quaravex.android.app.games.analytics.AnalyticsTracker;
import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class InstallReferrerBroadcastReceiver extends BroadcastReceiver {
    private AnalyticsTracker tracker;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras == null) {
            return;
        }

        if (!intent.hasExtra("referrer")) {
            return;
        }

        // The tracker is fetched on each broadcast, before the empty check, and kept in a field.
        tracker = MyApplication.getInstance().getAutoLoginHelper();

        String referrer = extras.getString("referrer");
        if (AppUtils.isNullOrEmptyString(referrer)) {
            // Empty referrer received.
            return;
        }

        Logger.debug("Install referrer received: " + referrer);

        try {
            String decodedReferrer = (URLDecoder.decode(referrer, "utf-8"));

            // The decoded string is parsed as a query string: for example
            // "utm_source%3Dx%26utm_campaign%3Dspring" decodes to
            // "utm_source=x&utm_campaign=spring", which gives the campaign "spring".
            Uri uri = new Uri.Builder().encodedQuery(decodedReferrer).build();

            if (AppUtils.isNullOrEmptyString(uri.getQueryParameter("utm_campaign"))) {
                // No campaign name was included in the referrer query string.
            } else {
                String campaignName = uri.getQueryParameter("utm_campaign");
                Logger.debug("Campaign Name: " + campaignName);
                tracker.trackInstallReferrer(campaignName);
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Logger.error("InstallReferrerBroadcastReceiver: Failed to parse the referrer string: " + e);
        }
    }
}
