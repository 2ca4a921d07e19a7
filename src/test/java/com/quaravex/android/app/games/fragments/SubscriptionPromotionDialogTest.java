/*
 * Shows the subscription promotion dialog for a package purchase, then feeds it a promotion
 * through onResult, as if GetSubscriptionPromotionIntentService had answered. The promotion has
 * termsCheckBox set. The looper is idled after show, so the dialog's views exist before the result
 * arrives. Clicking the terms checkbox twice toggles the subscribe button and the warning in
 * opposite directions, which is what the test asserts.
 */
package com.quaravex.android.app.games.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.quaravex.android.app.games.activities.SettingsActivity;
import com.quaravex.android.app.games.communication.services.oe.GetSubscriptionPromotionIntentService;
import com.quaravex.android.app.games.model.Purchase;
import com.quaravex.android.dialog.TermsDialog;
import com.quaravex.android.payment.PaymentOption;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dz.ooredoo.android.app.store.R;

/**
 * Subscription promotion: with the shop's terms checkbox enabled, subscribing needs the terms
 * accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionPromotionDialogTest {

    @Test
    public void subscribingNeedsTheTermsAccepted() throws Exception {
        SettingsActivity activity = HostScreen.open();
        // An option with only a package id set is enough to build the purchase the dialog is
        // created for.
        PaymentOption option = new PaymentOption();
        option.setPackageId("201");
        SubscriptionPromotionDialog dialog = SubscriptionPromotionDialog.newInstance(
                Purchase.createPackagePurchase(option, true, false, false, 1, true));
        dialog.show(activity.getSupportFragmentManager(), "subscriptionPromotionDialog");
        shadowOf(Looper.getMainLooper()).idle();

        Bundle result = new Bundle();
        // The promotion is parsed by TermsDialog.fromJson and stored under subscriptionPromotion.
        // With termsCheckBox true, the terms view is expected to be visible.
        result.putParcelable("subscriptionPromotion", TermsDialog.fromJson(new JSONObject(
                "{\"title\":\"Monthly\",\"imageUrl\":\"http://127.0.0.1/p.png\",\"description\":\"All games\",\"terms\":\"I accept the terms.\","
                        + "\"warningMessage\":\"Please accept the terms first.\",\"termsCheckBox\":true}")));
        dialog.onResult(Activity.RESULT_OK, result, GetSubscriptionPromotionIntentService.TAG);

        View terms = dialog.getDialog().findViewById(R.id.subscriptionPromotion_termsAndConditionsCheckBox);
        View subscribe = dialog.getDialog().findViewById(R.id.subscriptionPromotion_subscribeButton);
        View warning = dialog.getDialog().findViewById(R.id.subscriptionPromotion_warningMessage_View);
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.subscriptionPromotion_termsAndConditionsView).getVisibility());

        // Each click toggles the checkbox. The first must leave the terms unaccepted, with
        // subscribing disabled and the warning shown; the second must accept them.
        terms.performClick();
        assertFalse(subscribe.isEnabled());
        assertEquals(View.VISIBLE, warning.getVisibility());

        terms.performClick();
        assertTrue(subscribe.isEnabled());
        assertEquals(View.GONE, warning.getVisibility());
    }
}
