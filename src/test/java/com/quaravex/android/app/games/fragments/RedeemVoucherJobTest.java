/*
 * Runs the whole app through AppHost with the PostingResultReceiver shadow in place. It waits up
 * to 60 seconds for the home screen to show its catalogue with a logged-in user. It then opens the
 * voucher dialog from the drawer, types a code and clicks Redeem. It passes when the dialog shows
 * the success text formatted with 5 credits within 30 seconds.
 */
package com.quaravex.android.app.games.fragments;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.quaravex.android.app.games.AppHost;
import com.quaravex.android.app.games.activities.MainActivity;
import com.quaravex.android.app.games.application.MyApplication;

import dz.ooredoo.android.app.store.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A signed-in user redeems a voucher from the drawer and gets its package's credits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class RedeemVoucherJobTest {

    @Test
    public void aVoucherRedeemedFromTheDrawerAddsItsCredits() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity
                && host.shownTexts().contains("Desert Racer") && MyApplication.getInstance().isLoggedIn(), 60000));

        assertTrue(host.chooseInDrawer("Redeem a voucher"));
        assertTrue(host.runUntil(() -> host.dialogTexts().contains("Redeem"), 10000));
        ((EditText) host.dialogView(R.id.redeemVoucherDialog_voucherCode)).setText("WELCOME5");
        assertTrue(host.clickText("Redeem"));

        // The expected text is built from the same string resource and argument as the dialog's,
        // so the check follows whatever locale is current.
        String success = host.current().getString(R.string.redeemVoucherDialog_success, "5");
        assertTrue(host.runUntil(() -> host.dialogTexts().contains(success), 30000));
    }
}
