/*
 * Shows the redeem voucher dialog over a host screen and exercises it from both sides. On the
 * user's side, it clicks the redeem button with and without a code. On the server's side, it calls
 * onResult directly, as a RedeemSubscriptionVoucherIntentService result would arrive. setUp idles
 * the looper so the dialog's views exist, then drains the queue of started services so any service
 * seen later comes from the redeem button. The view helper looks views up in the shown dialog, not
 * in the activity.
 */
package com.quaravex.android.app.games.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quaravex.android.app.games.activities.SettingsActivity;
import com.quaravex.android.app.games.communication.services.oe.RedeemSubscriptionVoucherIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dz.ooredoo.android.app.store.R;

/**
 * Redeem voucher dialog: what is sent to the server and how its answers are shown.
 */
@RunWith(RobolectricTestRunner.class)
public class RedeemVoucherDialogFragmentTest {

    private SettingsActivity activity;
    private RedeemVoucherDialogFragment dialog;

    @Before
    public void setUp() {
        activity = HostScreen.open();
        dialog = RedeemVoucherDialogFragment.newInstance();
        dialog.show(activity.getSupportFragmentManager(), "voucher");
        shadowOf(Looper.getMainLooper()).idle();
        // Each call removes the intent it returns; looping until null leaves the queue empty,
        // which the assertNull in the first test relies on.
        while (shadowOf(activity).getNextStartedService() != null) {
            // drops what the screen itself started
        }
    }

    private View view(int id) {
        return dialog.getDialog().findViewById(id);
    }

    @Test
    public void anEmptyCodeIsRefusedAndATypedOneIsSent() {
        // With the code field still empty, the click must show the error message and start no
        // service.
        view(R.id.redeemVoucherDialog_redeemButton).performClick();

        assertEquals(View.VISIBLE, view(R.id.redeemVoucherDialog_errorMessage).getVisibility());
        assertNull(shadowOf(activity).getNextStartedService());

        ((EditText) view(R.id.redeemVoucherDialog_voucherCode)).setText("WELCOME");
        view(R.id.redeemVoucherDialog_redeemButton).performClick();

        Intent sent = shadowOf(activity).getNextStartedService();
        assertEquals(RedeemSubscriptionVoucherIntentService.class.getName(), sent.getComponent().getClassName());
        assertEquals("WELCOME", sent.getStringExtra("voucherCode"));
        // The button is disabled once the request is sent; the next test shows an error result
        // enabling it again.
        assertFalse(view(R.id.redeemVoucherDialog_redeemButton).isEnabled());
    }

    @Test
    public void theServersAnswerIsShown() {
        // The test expects result code 6 to produce the voucher-already-used message, and an empty
        // bundle is enough for that case.
        dialog.onResult(6, new Bundle(), RedeemSubscriptionVoucherIntentService.TAG);

        TextView error = (TextView) view(R.id.redeemVoucherDialog_errorMessage);
        assertEquals(activity.getString(R.string.redeemVoucherDialog_voucherAlreadyUsed), error.getText().toString());
        assertTrue(view(R.id.redeemVoucherDialog_redeemButton).isEnabled());

        Bundle ok = new Bundle();
        // creditCount is passed as a string and inserted into the success format, so "5" appears
        // in the message.
        ok.putString("creditCount", "5");
        dialog.onResult(Activity.RESULT_OK, ok, RedeemSubscriptionVoucherIntentService.TAG);

        TextView success = (TextView) view(R.id.redeemVoucherDialog_successMessage);
        assertEquals(activity.getString(R.string.redeemVoucherDialog_success, "5"), success.getText().toString());
        // After a successful result the code field is hidden.
        assertEquals(View.GONE, view(R.id.redeemVoucherDialog_voucherCode).getVisibility());
    }
}
