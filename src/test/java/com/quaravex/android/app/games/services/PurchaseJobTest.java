package com.quaravex.android.app.games.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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
 * Buying games from their details page. A free game lands in the wallet (one that joins it
 * later says so after the purchase); a paid one is refused while the operator's billing has not
 * confirmed the payment, and bought once it has. Subscription games come with a package: bought
 * natively, as the upgrade of a package held, or on the operator's web subscribe page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class PurchaseJobTest {

    private static final String[] STEPS = {"GET /api/purchase/paymentOptionsV2/{id}", "POST /api/purchase/articleV2/{id}"};

    /** The pre-purchase dialogs shown so far. */
    private static long prePurchaseDialogs() {
        return ShadowDialog.getShownDialogs().stream().distinct()
                .filter(dialog -> dialog.findViewById(R.id.prePurchaseDialog_list) != null).count();
    }

    /** Taps the buy button of the shown list row of this game on the current screen. */
    private static boolean buyOnList(AppHost host, String title) {
        java.util.ArrayList<View> names = new java.util.ArrayList<>();
        host.current().getWindow().getDecorView().findViewsWithText(names, title, View.FIND_VIEWS_WITH_TEXT);
        for (View name : names) {
            // The row is the nearest parent with a buy button; it must be this game's.
            View row = name;
            while (row.getParent() instanceof View && row.findViewById(R.id.buy) == null) {
                row = (View) row.getParent();
            }
            View buy = row.findViewById(R.id.buy);
            if (name.isShown() && row.findViewById(R.id.gameName) == name && buy != null && buy.isShown()) {
                return buy.performClick();
            }
        }
        return false;
    }

    /** Launches the app and waits for the home screen with this game and the login; answers the user's msisdn. */
    private static String start(AppHost host, String game) throws Exception {
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity
                && host.shownTexts().contains(game) && MyApplication.getInstance().getSettings().getMsisdn() != null, 60000));
        return MyApplication.getInstance().getSettings().getMsisdn();
    }

    /** Opens the game from the home screen and taps its buy button. */
    private static void buy(AppHost host, String title) throws Exception {
        buy(host, null, title);
    }

    /** Goes back to the home screen and opens its tab (unless null). */
    private static void openTab(AppHost host, String tab) throws Exception {
        if (!(host.current() instanceof MainActivity)) {
            host.current().finish();
        }
        if (tab != null) {
            assertTrue(tab, host.runUntil(() -> host.current() instanceof MainActivity && host.clickText(tab), 30000));
        }
    }

    /** Opens the home screen's tab (unless null), then the game on it, and taps its buy button. */
    private static void buy(AppHost host, String tab, String title) throws Exception {
        openTab(host, tab);
        assertTrue(title, host.runUntil(() -> host.current() instanceof MainActivity && host.clickText(title), 30000));
        assertTrue(host.runUntil(() -> host.current() instanceof GameDetailsActivity
                && host.current().findViewById(R.id.gameDetails_header_buy).isShown(), 60000));
        host.current().findViewById(R.id.gameDetails_header_buy).performClick();
    }

    /** Taps the buy button of the pre-purchase dialog's row of this payment option. */
    private static void choose(AppHost host, String option) throws Exception {
        assertTrue(host.runUntil(() -> optionRow(host, option) != null, 30000));
        optionRow(host, option).findViewById(R.id.buy).performClick();
    }

    @Test
    public void aFreeGameIsBoughtAndAPaidOneOnlyOncePaid() throws Exception {
        AppHost host = new AppHost();
        String msisdn = start(host, "Word Souk");

        // A free game is re-downloadable at will: the repurchase reminder asks first.
        buy(host, "Desert Racer");
        assertTrue(host.runUntil(() -> host.clickText("Continue"), 30000));
        assertTrue(host.runUntil(() -> optionRow(host, "Desert Racer") != null, 30000));
        // A single purchase, not a subscription: the button reads its price.
        assertEquals("Free", ((TextView) optionRow(host, "Desert Racer").findViewById(R.id.buy)).getText().toString());
        optionRow(host, "Desert Racer").findViewById(R.id.buy).performClick();
        assertTrue(host.runUntil(() -> host.backend().owns(msisdn, 1001), 30000));
        host.runUntil(() -> false, 3000); // the purchase ends: delivery starts, subscription info
        // Only the screen on top handles the purchase: one dialog, one request per step.
        assertEquals(1, prePurchaseDialogs());
        for (String step : STEPS) {
            assertEquals(step, 1, host.backend().received(step).size());
        }

        // The purchase is confirmed before the game joins the wallet: the post-purchase dialog.
        buy(host, "Chess Masters");
        choose(host, "Chess Masters");
        assertTrue(host.runUntil(() -> host.dialogTexts().contains("The game was added to your games and is being downloaded."), 30000));
        assertTrue(host.clickText("Continue"));

        // A paid game from the home screen's list, which was left and came back: refused while the
        // billing has not confirmed it, with still one dialog and one request per step.
        openTab(host, "New");
        assertTrue(host.runUntil(() -> buyOnList(host, "Tower Blocks"), 30000));
        choose(host, "Tower Blocks");
        String refusal = "The operator's billing did not confirm the payment of 100.00 DZD.";
        assertTrue(host.runUntil(() -> host.dialogTexts().contains(refusal), 30000));
        host.runUntil(() -> false, 3000);
        assertEquals(1, host.dialogTexts().stream().filter(refusal::equals).count());
        assertEquals(3, prePurchaseDialogs());
        for (String step : STEPS) {
            assertEquals(step, 3, host.backend().received(step).size());
        }
        assertFalse(host.backend().owns(msisdn, 1010));

        BackendServer.setPaid(msisdn, "1005");
        buy(host, "Word Souk");
        choose(host, "Word Souk");
        assertTrue(host.runUntil(() -> host.backend().owns(msisdn, 1005), 30000));
    }

    @Test
    public void theTrialsUpsellLeadsToTheWeeklyClub() throws Exception {
        AppHost host = new AppHost();
        String msisdn = start(host, "Oasis Defender");
        BackendServer.setPaid(msisdn, "201");

        // The Games Club game offers the club's packages; the trial suggests the weekly club instead.
        buy(host, "Oasis Defender");
        choose(host, "Games Club trial");
        assertTrue(host.runUntil(() -> host.dialogTexts().contains("Keep playing with Games Club weekly"), 30000));
        assertTrue(host.clickText("Subscribe"));
        assertTrue(host.runUntil(() -> host.backend().owns(msisdn, 1003), 30000));
        assertTrue(host.runUntil(() -> clubSubscription().equals("201"), 30000));
    }

    /** Launches the app and buys a credit game with the 5 credits package; answers the user's msisdn. */
    private static String buyWithCredits(AppHost host) throws Exception {
        String msisdn = start(host, "Word Souk");
        BackendServer.setPaid(msisdn, "204");
        buy(host, "New", "Space Nomads");
        choose(host, "5 credits");
        assertTrue(host.runUntil(() -> host.dialogTexts().contains("Welcome to 5 credits"), 30000));
        host.dialogView(R.id.subscriptionActivation_continueButton).performClick();
        assertTrue(host.runUntil(() -> host.backend().owns(msisdn, 1008), 30000));
        return msisdn;
    }

    @Test
    public void creditsBuyACreditGameAndTheClubComesAsTheirUpgrade() throws Exception {
        AppHost host = new AppHost();
        String msisdn = buyWithCredits(host);
        BackendServer.setPaid(msisdn, "201");

        // A Games Club game: the weekly club is offered as the credits' upgrade, through its upgrade dialog.
        buy(host, "Games Club", "Oasis Defender");
        choose(host, "Games Club weekly");
        assertTrue(host.runUntil(() -> host.dialogTexts().contains("Upgrade to Games Club weekly") && host.clickText("Upgrade"), 30000));
        assertTrue(host.runUntil(() -> host.dialogTexts().contains("Welcome to Games Club weekly") && host.backend().owns(msisdn, 1003), 30000));
    }

    /** Chooses the monthly club as the credits' upgrade for a Games Club game and taps this link on its page. */
    private static void upgradeOnPage(AppHost host, String link) throws Exception {
        buy(host, "Games Club", "Oasis Defender");
        choose(host, "Games Club monthly");
        assertTrue(host.runUntil(() -> page(host, R.id.subscriptionUpgrade_webView) != null
                && AppHost.linkOf(page(host, R.id.subscriptionUpgrade_webView), link) != null, 30000));
        WebView page = page(host, R.id.subscriptionUpgrade_webView);
        // Robolectric sets no frame on a WebView: the size it is laid out with is its measured one.
        assertTrue(host.runUntil(() -> page.getMeasuredWidth() > 0 && page.getMeasuredHeight() > 0, 5000));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, AppHost.linkOf(page, link)));
    }

    @Test
    public void theUpgradeSentAsAPageShowsItAndItsLinksCancelAndBuy() throws Exception {
        AppHost host = new AppHost();
        String msisdn = buyWithCredits(host);

        upgradeOnPage(host, "Not now");
        assertTrue(host.runUntil(() -> page(host, R.id.subscriptionUpgrade_webView) == null, 10000));
        upgradeOnPage(host, "Upgrade");
        assertTrue(host.runUntil(() -> host.dialogTexts().contains("The operator's billing did not confirm the payment of 350.00 DZD."), 30000));
        assertFalse(host.backend().owns(msisdn, 1003));
        BackendServer.setPaid(msisdn, "203");
        upgradeOnPage(host, "Upgrade");
        assertTrue(host.runUntil(() -> host.backend().owns(msisdn, 1003), 30000));
    }

    @Test
    public void aClubGameComesWithThePackageBoughtOnTheOperatorsPage() throws Exception {
        AppHost host = new AppHost();
        String msisdn = start(host, "Word Souk");
        BackendServer.setPaid(msisdn, "203");

        buy(host, "Games Club", "Camel Run");
        choose(host, "Games Club monthly");
        assertTrue(host.runUntil(() -> page(host, R.id.lcmSubscribeDialog_webView) != null
                && shadowOf(page(host, R.id.lcmSubscribeDialog_webView)).getLastLoadedUrl() != null, 30000));
        assertTrue(AppHost.tapOperatorLink(page(host, R.id.lcmSubscribeDialog_webView), "confirm"));
        assertTrue(host.runUntil(() -> host.dialogTexts().contains("Welcome to Games Club monthly"), 30000));
        host.dialogView(R.id.subscriptionActivation_continueButton).performClick();
        assertTrue(host.runUntil(() -> host.backend().owns(msisdn, 1006), 30000));
    }

    /** The shown web page of a dialog, or null. */
    private static WebView page(AppHost host, int id) {
        return (WebView) host.dialogView(id);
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
