/*
 * Builds a purchase with two payment options and shows the pre-purchase dialog for it on a Host
 * activity. One option is a USAGE option holding 3 credits, the other a priced UNLIMITED PURCHASE
 * option. The test then inspects the rows the dialog inflates. Host records the Purchase passed to
 * onPrePurchase, which is how the test sees which option a buy button handed back. The shop
 * configuration is loaded before the activity is built, and the looper is idled after show so the
 * dialog's views exist.
 */
package com.quaravex.android.app.games.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaravex.android.app.games.activities.SettingsActivity;
import com.quaravex.android.app.games.model.Purchase;
import com.quaravex.android.payment.PaymentOption;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dz.ooredoo.android.app.store.R;

/**
 * Pre-purchase: credits show for usage options only, only priced options can be bought, and the
 * chosen one goes back to the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PrePurchaseDialogFragmentTest {

    /** The screen that asked for the choice, recording it. */
    public static class Host extends SettingsActivity {
        /**
         * Stays null until a buy button calls back; the final assertion reads it.
         */
        Purchase chosen;

        @Override
        public void onPrePurchase(Purchase purchase) {
            chosen = purchase;
        }
    }

    /**
     * Wraps the given JSON members with fixed purchaseId, description, amount and trial fields, so
     * each option only states what the test varies. The wrapper already supplies the separating
     * comma, so the fragment must not start with one.
     */
    private static PaymentOption option(String json) throws Exception {
        return PaymentOption.fromJson(new JSONObject("{\"purchaseId\":\"1\",\"description\":\"\",\"amount\":0,"
                + "\"isTrialSubscription\":false," + json + "}"), false);
    }

    @Test
    public void onlyPricedOptionsCanBeChosen() throws Exception {
        HostScreen.loadShopConfig();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        PaymentOption credits = option("\"id\":\"PO-1\",\"name\":\"Credits\",\"purchaseType\":\"USAGE\",\"remainingCredit\":3");
        PaymentOption monthly = option("\"id\":\"PO-2\",\"name\":\"Monthly\",\"purchaseType\":\"PURCHASE\",\"typeCategory\":\"UNLIMITED\","
                + "\"price\":{\"amount\":\"100.00\",\"currency\":\"DZD\"}");
        Purchase purchase = Purchase.createPackagePurchase(monthly, true, false, false, 1, true);
        purchase.setPaymentOptions(new PaymentOption[] {credits, monthly});
        PrePurchaseDialogFragment dialog = PrePurchaseDialogFragment.newInstance(purchase);
        dialog.show(host.getSupportFragmentManager(), "prePurchaseDialog");
        shadowOf(Looper.getMainLooper()).idle();

        // Rows are read by position, relying on them following the order given to
        // setPaymentOptions: index 0 is credits, index 1 is monthly.
        LinearLayout rows = (LinearLayout) dialog.getDialog().findViewById(R.id.prePurchaseDialog_list);
        View creditsRow = rows.getChildAt(0);
        View monthlyRow = rows.getChildAt(1);
        assertEquals(View.VISIBLE, creditsRow.findViewById(R.id.remainingCredits).getVisibility());
        // The expected text uses 3 both to pick the plural form and as the format argument,
        // matching remainingCredit 3 in the credits option.
        assertEquals(host.getResources().getQuantityString(R.plurals.paymentOption_creditsAvailable_format, 3, 3),
                ((TextView) creditsRow.findViewById(R.id.remainingCredits)).getText().toString());
        // The credits option has no price, so its buy card is hidden and it offers no way to be
        // chosen.
        assertEquals(View.GONE, creditsRow.findViewById(R.id.buyCard).getVisibility());
        assertEquals(View.GONE, monthlyRow.findViewById(R.id.remainingCredits).getVisibility());

        Button subscribe = (Button) monthlyRow.findViewById(R.id.buy);
        // For this UNLIMITED purchase the button carries the subscribe string, and clicking it
        // must hand PO-2 to the host.
        assertEquals(host.getString(R.string.paymentOption_subscribe), subscribe.getText().toString());
        subscribe.performClick();
        assertEquals("PO-2", host.chosen.getPaymentOption().getId());
    }
}
