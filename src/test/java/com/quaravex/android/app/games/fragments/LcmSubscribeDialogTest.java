/*
 * Loads the shop configuration, builds a recording subclass of the settings screen, and shows the
 * subscribe dialog for a package purchase on it. It then feeds the dialog three redirect parameter
 * sets directly through onQueryParameters. Each call should end with onSubscribeFinished on the
 * host, whose list keeps the codes in call order, so the expected 1, 2, 3 pairs each redirect with
 * its outcome.
 */
package com.quaravex.android.app.games.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quaravex.android.app.games.activities.SettingsActivity;
import com.quaravex.android.app.games.model.Purchase;
import com.quaravex.android.payment.PaymentOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * LCM subscribe page: its redirect decides whether the purchase goes on (1 subscribed, 2 already
 * subscribed) or fails (3).
 */
@RunWith(RobolectricTestRunner.class)
public class LcmSubscribeDialogTest {

    /** The screen that opened the page, recording how the page ended. */
    public static class Host extends SettingsActivity {
        /**
         * Codes in the order onSubscribeFinished received them; package-private so the test can
         * read it.
         */
        final List<Integer> results = new ArrayList<>();

        @Override
        public void onSubscribeFinished(int result, Purchase purchaseData) {
            results.add(result);
        }
    }

    /**
     * The two query parameters one redirect carries; a HashMap, so their order does not matter.
     */
    private static Map<String, String> redirect(String key, String value, String key2, String value2) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        map.put(key2, value2);
        return map;
    }

    @Test
    public void theRedirectDecidesTheOutcome() {
        HostScreen.loadShopConfig();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        PaymentOption option = new PaymentOption();
        // The package id matches the subscriptionTypeId of the success redirect below.
        option.setPackageId("201");
        LcmSubscribeDialog dialog = LcmSubscribeDialog.newInstance(
                Purchase.createPackagePurchase(option, true, false, false, 1, true));
        dialog.show(host.getSupportFragmentManager(), "lcmSubscribeDialog");
        // Idling runs the pending fragment transaction, so the dialog is attached to the host
        // before it gets any redirect.
        shadowOf(Looper.getMainLooper()).idle();

        dialog.onQueryParameters(redirect("status", "SUCCESS", "subscriptionTypeId", "201"));
        dialog.onQueryParameters(redirect("status", "ERROR", "errorCode", "SUBSCRIPTION_ALREADY_SUBSCRIBED"));
        dialog.onQueryParameters(redirect("status", "ERROR", "errorCode", "PAYMENT_REFUSED"));

        assertEquals(Arrays.asList(1, 2, 3), host.results);
    }
}
