package com.quaravex.android.app.games.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaravex.android.app.games.AppHost;
import com.quaravex.android.app.games.activities.GameDetailsActivity;
import com.quaravex.android.app.games.activities.MainActivity;
import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.stubs.backend.BackendServer;

import dz.ooredoo.android.app.store.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 7: buying games from their details page. A free game lands in the wallet; a paid one is
 * refused while the operator's billing has not confirmed the payment, and bought once it has.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class PurchaseJobTest {

    private static boolean owns(String msisdn, long articleId) {
        try {
            return BackendServer.get().getData().owns(msisdn, articleId);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the game from the home screen and taps its buy button. */
    private static void buy(AppHost host, String title) throws Exception {
        if (!(host.current() instanceof MainActivity)) {
            host.current().finish();
        }
        assertTrue(title, host.runUntil(() -> host.current() instanceof MainActivity && host.clickText(title), 30000));
        assertTrue(host.runUntil(() -> host.current() instanceof GameDetailsActivity
                && host.current().findViewById(R.id.gameDetails_header_buy).isShown(), 60000));
        host.current().findViewById(R.id.gameDetails_header_buy).performClick();
    }

    @Test
    public void aFreeGameIsBoughtAndAPaidOneOnlyOncePaid() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity
                && host.shownTexts().contains("Word Souk") && MyApplication.getInstance().getSettings().getMsisdn() != null, 60000));
        String msisdn = MyApplication.getInstance().getSettings().getMsisdn();

        // A free game is re-downloadable at will: the repurchase reminder asks first.
        buy(host, "Desert Racer");
        assertTrue(host.runUntil(() -> host.clickText("Continue"), 30000));
        assertTrue(host.runUntil(() -> optionRow(host, "Desert Racer") != null, 30000));
        optionRow(host, "Desert Racer").findViewById(R.id.buy).performClick();
        assertTrue(host.runUntil(() -> owns(msisdn, 1001), 30000));
        host.runUntil(() -> false, 3000); // the purchase ends: delivery starts, subscription info
        // Only the screen on top handles the purchase: one dialog, one request per step.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().distinct()
                .filter(dialog -> dialog.findViewById(R.id.prePurchaseDialog_list) != null).count());
        for (String step : new String[] {"GET /api/purchase/paymentOptionsV2/{id}", "POST /api/purchase/articleV2/{id}"}) {
            assertEquals(step, 1, BackendServer.get().getData().received(step).size());
        }

        buy(host, "Word Souk");
        assertTrue(host.runUntil(() -> optionRow(host, "Word Souk") != null, 30000));
        optionRow(host, "Word Souk").findViewById(R.id.buy).performClick();
        assertTrue(host.runUntil(() -> host.dialogTexts().contains("The operator's billing did not confirm the payment of 50.00 DZD."), 30000));
        assertFalse(owns(msisdn, 1005));

        BackendServer.setPaid(msisdn, "1005");
        buy(host, "Word Souk");
        assertTrue(host.runUntil(() -> optionRow(host, "Word Souk") != null, 30000));
        optionRow(host, "Word Souk").findViewById(R.id.buy).performClick();
        assertTrue(host.runUntil(() -> owns(msisdn, 1005), 30000));
    }

    @Test
    public void theTrialsUpsellLeadsToTheWeeklyClub() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity
                && host.shownTexts().contains("Oasis Defender") && MyApplication.getInstance().getSettings().getMsisdn() != null, 60000));
        String msisdn = MyApplication.getInstance().getSettings().getMsisdn();
        BackendServer.setPaid(msisdn, "201");

        // The Games Club game offers the club's packages; the trial suggests the weekly club instead.
        buy(host, "Oasis Defender");
        assertTrue(host.runUntil(() -> optionRow(host, "Games Club trial") != null, 30000));
        optionRow(host, "Games Club trial").findViewById(R.id.buy).performClick();
        assertTrue(host.runUntil(() -> host.dialogTexts().contains("Keep playing with Games Club weekly"), 30000));
        assertTrue(host.clickText("Subscribe"));
        assertTrue(host.runUntil(() -> owns(msisdn, 1003), 30000));
        assertTrue(host.runUntil(() -> clubSubscription().equals("201"), 30000));
    }

    /** The id of the user's subscription as the app last got it, or "". */
    private static String clubSubscription() {
        com.quaravex.android.wallet.model.SubscriptionStatus info = MyApplication.getInstance().getSubscriptionInfo();
        return info == null || info.getSubscriptions() == null || info.getSubscriptions().length == 0
                ? "" : info.getSubscriptions()[0].getSubscriptionId();
    }

    /** The pre-purchase dialog's row of the payment option with this name, or null. */
    private static View optionRow(AppHost host, String name) {
        ViewGroup rows = (ViewGroup) host.dialogView(R.id.prePurchaseDialog_list);
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            if (name.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }
}
