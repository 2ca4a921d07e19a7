/*
 * Reacts to connectivity broadcasts only when a connection exists: it first applies the forced
 * logout rule, then on mobile data posts a local "mobileDataConnected" broadcast. Forced logout
 * records the customer id and logs out. It then either opens CloseApplicationActivity or sends a
 * local "loginRequest" broadcast, depending on whether the app is in the foreground.
 */
package com.quaravex.android.app.games.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.quaravex.android.app.games.activities.CloseApplicationActivity;
import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.utils.network.NetworkUtils;
import com.quaravex.android.config.dto.KeyValue;
import com.quaravex.android.wallet.model.Subscription;

import dz.ooredoo.android.app.store.R;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (NetworkUtils.isConnected(context)) {
            // This runs on every connected broadcast, so while the resource flag is true a
            // logged-in customer is logged out on each reconnect.
            handleForcedLogout(context);

            if (NetworkUtils.isMobileConnected(context)) {
                Intent dataConnectedIntent = new Intent("mobileDataConnected");
                LocalBroadcastManager.getInstance(context).sendBroadcast(dataConnectedIntent);
            }
        }
    }

    private void handleForcedLogout(Context context) {
        MyApplication myApplication = MyApplication.getInstance();

        // Forced logout happens only when enabled by resource and the customer is logged in
        boolean isForcedLogout = context.getResources().getBoolean(R.bool.forcedLogout_subscriptionInfoDependent)
                && myApplication.isLoggedIn();
        if (!isForcedLogout) {
            return;
        }

        clearSubscriptionPackage(context, myApplication);

        myApplication.performLogoutActions();

        // In the background the alert activity is started directly; in the foreground the local
        // loginRequest broadcast goes to receivers registered in the running app.
        if (!AppUtils.isAppInForeground(context)) {
            Intent alertIntent = CloseApplicationActivity.createIntent(context);
            context.startActivity(alertIntent);
        } else {
            Intent logoutIntent = new Intent("loginRequest");
            LocalBroadcastManager.getInstance(context).sendBroadcast(logoutIntent);
        }
    }

    /**
     * Stores the msisdn as the logged-out customer id, then resets it to null when the first
     * subscription carries the configured package attribute; with no subscriptions the msisdn
     * stays. Only subscriptions[0] is examined, and both key and value must match exactly.
     */
    private void clearSubscriptionPackage(Context context, MyApplication myApplication) {
        myApplication.getSettings().setLoggedOutCustomerId(myApplication.getSettings().getMsisdn());

        Subscription[] subscriptions = myApplication.getSubscriptionInfo().getSubscriptions();
        if (subscriptions == null || subscriptions.length <= 0) {
            return;
        }

        String packageKey = context.getString(R.string.forcedLogout_subscriptionInfoDependent_subscriptionPackageAttributeKey);
        String packageValue = context.getString(R.string.forcedLogout_subscriptionInfoDependent_subscriptionPackageAttributeValue);

        for (KeyValue attribute : subscriptions[0].getAttributes()) {
            if (attribute.getKey().equals(packageKey) && attribute.getValue().equals(packageValue)) {
                myApplication.getSettings().setLoggedOutCustomerId(null);
                return;
            }
        }
    }
}
