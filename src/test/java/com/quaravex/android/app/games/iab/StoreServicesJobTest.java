/*
 * Plays another app's side of an org.onepf.oms purchase. It binds OpenAppStoreService with the
 * openappstore bind action, checks that billing is available and that the billing service intent
 * resolves to OpenInAppBillingService, then binds that service. For each of two orders it gets a
 * buy intent, launches the purchase screen from it, signs in, marks the item paid on
 * BackendServer, and confirms. It then reads the result the screen finishes with. Both orders use
 * the same billing binder and host, one after the other.
 */
package com.quaravex.android.app.games.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.quaravex.android.app.games.AppHost;
import com.quaravex.android.app.games.activities.IabPurchaseActivity;
import com.quaravex.android.app.games.fragments.AccountJobTest;
import com.quaravex.stubs.backend.BackendServer;

import dz.ooredoo.android.app.store.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.IOpenAppstore;
import org.onepf.oms.IOpenInAppBillingService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Another app finds the store's billing service through its app-store binder, gets a buy
 * intent, and the purchase screen (login, confirmation) hands back the purchase the operator
 * captured.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class StoreServicesJobTest {

    @Test
    public void anotherAppBuysAnItemThroughTheStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost();

        IOpenAppstore store = (IOpenAppstore) Robolectric.buildService(OpenAppStoreService.class).create().get()
                .onBind(new Intent("org.onepf.oms.openappstore.BIND"));
        assertTrue(store.isBillingAvailable("com.example.game"));
        ResolveInfo billingService = app.getPackageManager().resolveService(store.getBillingServiceIntent(), 0);
        assertEquals(OpenInAppBillingService.class.getName(), billingService.serviceInfo.name);
        IOpenInAppBillingService billing = (IOpenInAppBillingService) Robolectric.buildService(OpenInAppBillingService.class)
                .create().get().onBind(store.getBillingServiceIntent());

        // Two apps buy two items one after the other; each purchase screen buys its own app's item.
        for (String[] order : new String[][] {{"com.example.game", "gold_100", "payload-7"}, {"com.example.other", "gems_5", "payload-8"}}) {
            // Asks with API version 3, the caller's package, the item, the inapp type and the
            // developer payload; a RESPONSE_CODE of 0 means a buy intent was issued.
            Bundle buy = billing.getBuyIntent(3, order[0], order[1], "inapp", order[2]);
            assertEquals(0, buy.getInt("RESPONSE_CODE"));
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // shadowOf exposes the Intent wrapped in the PendingIntent, and the host launches it
            // as the purchase screen.
            FragmentActivity purchase = (FragmentActivity) host.launch(shadowOf(buyIntent).getSavedIntent());

            // The user signs in on the operator's page, confirms, and the operator captures the payment.
            assertTrue(host.runUntil(() -> AccountJobTest.signIn(purchase, "login", "213555000333"), 20000));
            // The item is marked paid on the backend for this number before the confirmation
            // dialog is awaited.
            BackendServer.setPaid("213555000333", order[1]);
            assertTrue(host.runUntil(() -> confirmation(purchase) != null, 10000));
            confirmation(purchase).getDialog().findViewById(R.id.iabPurchaseConfirmationDialog_okButton).performClick();
            // The screen finishing is the point at which its result code and result intent are
            // read.
            assertTrue(host.runUntil(purchase::isFinishing, 20000));

            assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
            Intent result = shadowOf(purchase).getResultIntent();
            assertEquals(0, result.getIntExtra("RESPONSE_CODE", -1));
            // INAPP_PURCHASE_DATA is a JSON string. Its productId and developerPayload must match
            // this order's item and payload, so the second screen must not return the first
            // order's purchase.
            JSONObject data = new JSONObject(result.getStringExtra("INAPP_PURCHASE_DATA"));
            assertEquals(order[1], data.getString("productId"));
            assertEquals(order[2], data.getString("developerPayload"));
        }
    }

    /**
     * Answers null until the confirmation fragment is added and its Dialog created. That makes it
     * usable as a wait condition, and makes getDialog safe to call once it answers non-null.
     */
    private static DialogFragment confirmation(FragmentActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("purchaseConfirmation");
        return dialog == null || dialog.getDialog() == null ? null : dialog;
    }
}
