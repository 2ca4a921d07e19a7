/*
 * Two end-to-end purchase and cancellation tests through AppHost against the BackendServer stub.
 * Each waits for the home screen and a non-null getMsisdn value, then marks a package as paid for
 * it with BackendServer.setPaid and opens "My subscriptions" from the drawer. Each step is polled
 * with runUntil: row finds a shown list row by its text, tap clicks a view in a shown dialog, and
 * page returns a dialog WebView only once it has loaded a URL. The first test buys and cancels
 * natively. The second confirms both the purchase and the cancellation by tapping links on the
 * operator's web pages.
 */
package com.quaravex.android.app.games.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.quaravex.android.app.games.AppHost;
import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.stubs.backend.BackendServer;

import dz.ooredoo.android.app.store.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/**
 * From the drawer's "My subscriptions", a package is bought (once the operator's billing
 * has confirmed it), listed among the user's subscriptions, and cancelled: natively, or on the
 * operator's subscribe and unsubscribe web pages for a web-billed package.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class SubscriptionsJobTest {

    /** The row of the list that shows the name, or null. */
    private static View row(AppHost host, int listId, String name) {
        // The list may not exist yet; the loop's null check then returns null.
        ViewGroup list = host.current().findViewById(listId);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // A row counts only while SubscriptionsActivity is current and the child is shown. In
            // packageList the text is read from packageListItem_gameCount, and in any other list
            // from headline.
            if (host.current() instanceof SubscriptionsActivity && list.getChildAt(i).isShown()
                    && name.equals(((TextView) list.getChildAt(i).findViewById(
                    listId == R.id.packageList ? R.id.packageListItem_gameCount : R.id.headline)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the view with this id in the newest shown dialog that has it shown. */
    private static boolean tap(AppHost host, int id) {
        View view = host.dialogView(id);
        // Returns false when the view is missing or performClick runs no click handler, so
        // runUntil keeps retrying until a clickable dialog view appears.
        return view != null && view.performClick();
    }

    @Test
    public void aPackageIsBoughtListedAndCancelled() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        // getMsisdn must be non-null here, because its value is passed to setPaid next.
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity
                && host.shownTexts().contains("Desert Racer") && MyApplication.getInstance().getSettings().getMsisdn() != null, 60000));
        // The package id given here decides which package's purchase the stub accepts for this
        // subscriber.
        BackendServer.setPaid(MyApplication.getInstance().getSettings().getMsisdn(), "201");

        assertTrue(host.chooseInDrawer("My subscriptions"));
        assertTrue(host.runUntil(() -> row(host, R.id.packageList, "Games Club weekly") != null, 30000));

        // Promotion (its terms come accepted), confirmation, then the activation notice.
        row(host, R.id.packageList, "Games Club weekly").findViewById(R.id.packageListItem_buy).performClick();
        // Each button is tapped as soon as its dialog shows it, in the order promotion,
        // confirmation, activation.
        assertTrue(host.runUntil(() -> tap(host, R.id.subscriptionPromotion_subscribeButton), 30000));
        assertTrue(host.runUntil(() -> tap(host, R.id.subscriptionConfirmation_confirmButton), 30000));
        // After the purchase the screen goes back; opened again, it lists the new subscription.
        assertTrue(host.runUntil(() -> tap(host, R.id.subscriptionActivation_continueButton), 30000));
        // Its result is not asserted. It keeps tapping any continue button until MainActivity is
        // current, and the test goes on either way.
        host.runUntil(() -> {
            tap(host, R.id.subscriptionActivation_continueButton);
            return host.current() instanceof MainActivity;
        }, 10000);
        assertTrue(host.chooseInDrawer("My subscriptions"));
        assertTrue(host.runUntil(() -> row(host, R.id.subscriptionList, "Games Club weekly") != null, 30000));

        row(host, R.id.subscriptionList, "Games Club weekly").findViewById(R.id.subscription_cancelButton).performClick();
        // clickText is the polled condition, so it retries until the "Cancel it" text appears and
        // is clicked.
        assertTrue(host.runUntil(() -> host.clickText("Cancel it"), 10000));
        assertTrue(host.runUntil(() -> host.dialogTexts().contains("Your subscription was cancelled."), 30000));
        // After cancelling, the row stays listed but its cancel button is no longer shown.
        assertTrue(host.runUntil(() -> row(host, R.id.subscriptionList, "Games Club weekly") != null
                && !row(host, R.id.subscriptionList, "Games Club weekly").findViewById(R.id.subscription_cancelButton).isShown(), 30000));
    }

    @Test
    public void aWebBilledPackageIsBoughtAndCancelledOnTheOperatorsPages() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity
                && host.shownTexts().contains("Desert Racer") && MyApplication.getInstance().getSettings().getMsisdn() != null, 60000));
        BackendServer.setPaid(MyApplication.getInstance().getSettings().getMsisdn(), "203");

        assertTrue(host.chooseInDrawer("My subscriptions"));
        assertTrue(host.runUntil(() -> row(host, R.id.packageList, "Games Club monthly") != null, 30000));
        row(host, R.id.packageList, "Games Club monthly").findViewById(R.id.packageListItem_buy).performClick();
        assertTrue(host.runUntil(() -> tap(host, R.id.subscriptionPromotion_subscribeButton), 30000));
        assertTrue(host.runUntil(() -> tap(host, R.id.subscriptionConfirmation_confirmButton), 30000));
        // Waits until the subscribe dialog's WebView has loaded a page, so tapOperatorLink has a
        // page to act on.
        assertTrue(host.runUntil(() -> page(host, R.id.lcmSubscribeDialog_webView) != null, 30000));
        assertTrue(AppHost.tapOperatorLink(page(host, R.id.lcmSubscribeDialog_webView), "confirm"));
        // Unlike in the first test, reaching MainActivity is asserted here.
        assertTrue(host.runUntil(() -> {
            tap(host, R.id.subscriptionActivation_continueButton);
            return host.current() instanceof MainActivity;
        }, 30000));

        assertTrue(host.chooseInDrawer("My subscriptions"));
        assertTrue(host.runUntil(() -> row(host, R.id.subscriptionList, "Games Club monthly") != null, 30000));
        // The page's own Cancel link closes it and keeps the subscription; its confirm link cancels it.
        for (String link : new String[] {"cancel", "confirm"}) {
            // On the first pass this checks the starting state. On the second pass it checks that
            // the page's "cancel" link closed the dialog and kept the subscription.
            assertTrue(host.runUntil(() -> page(host, R.id.lcmUnsubscribeDialog_webView) == null
                    && row(host, R.id.subscriptionList, "Games Club monthly") != null, 30000));
            row(host, R.id.subscriptionList, "Games Club monthly").findViewById(R.id.subscription_cancelButton).performClick();
            assertTrue(host.runUntil(() -> host.clickText("Cancel it"), 10000));
            assertTrue(host.runUntil(() -> page(host, R.id.lcmUnsubscribeDialog_webView) != null, 30000));
            assertTrue(AppHost.tapOperatorLink(page(host, R.id.lcmUnsubscribeDialog_webView), link));
        }
        // Only the "confirm" link, tapped on the second pass, leads to this message.
        assertTrue(host.runUntil(() -> host.dialogTexts().contains("Your subscription was cancelled."), 30000));
    }

    /** The operator's page a shown dialog has loaded, or null. */
    private static WebView page(AppHost host, int id) {
        WebView view = (WebView) host.dialogView(id);
        // Returns null until the shadow records a loaded URL, so callers polling for non-null wait
        // for the load and not just for the dialog.
        return view != null && shadowOf(view).getLastLoadedUrl() != null ? view : null;
    }
}
