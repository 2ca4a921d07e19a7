/*
 * Drives the whole app through AppHost against the BackendServer stub. It registers a fake browser
 * package with an http VIEW activity and a Custom Tabs service, records two owned entries, logs
 * in, opens the wallet from the drawer and taps "Play online" on two games. Opened pages are read
 * from the intents in host.otherApps, and assertGamePage checks that each is a VIEW of a /play/
 * path on the stub server's base URL. The three phases share that list, so its size growing to 1,
 * 2 and 3 marks each newly opened page. The browser is deleted before the last phase, so the final
 * intent is expected to carry no package.
 */
package com.quaravex.android.app.games.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.customtabs.CustomTabsService;

import com.quaravex.android.app.games.AppHost;
import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.model.MenuAction;
import com.quaravex.stubs.backend.BackendServer;

import dz.ooredoo.android.app.store.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * An owned online game's "Play online" asks the server for its delivery URL and opens it
 * in a Custom Tab of a browser that offers them (whose service the host does not run), or in any
 * browser without one; a game whose delivery warns of data charges opens only after consent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class PlayOnlineJobTest {

    /**
     * One package name serves for the fake browser's launcher entry, its VIEW activity and its
     * tabs service.
     */
    private static final String BROWSER = "com.example.browser";
    /**
     * dialogTexts must contain this exact text for the consent dialog to count as shown.
     */
    private static final String WARNING = "Mahjong Garden streams its tiles while you play. Your operator may charge for the data.";

    @Test
    public void playOnlineOpensTheDeliveredGamePage() throws Exception {
        AppHost host = new AppHost();
        AppHost.installWithLauncher(BROWSER);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A VIEW filter with the DEFAULT category and the http scheme, so the package resolves as
        // a browser.
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        packages.addIntentFilterForActivity(new ComponentName(BROWSER, BROWSER + ".Main"), view);
        ComponentName tabs = new ComponentName(BROWSER, BROWSER + ".Tabs");
        // Added first, so the filter below has a service to attach to.
        packages.addServiceIfNotPresent(tabs);
        packages.addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        // Both calls use the same first argument, so one account owns both entries before the app
        // logs in.
        BackendServer.setOwned("213550000001", 1004);
        BackendServer.setOwned("213550000001", 1009);
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity && MyApplication.getInstance().isLoggedIn(), 30000));
        assertTrue(host.chooseInDrawer(MenuAction.WALLET));
        assertTrue(host.runUntil(() -> host.current() instanceof WalletActivity
                && MyGames.shows(host.current(), "Football Star Algeria", R.id.playOnline)
                && MyGames.shows(host.current(), "Mahjong Garden", R.id.playOnline), 20000));

        MyGames.row(host.current(), "Football Star Algeria").findViewById(R.id.playOnline).performClick();
        // The first tap opens exactly one page.
        assertTrue(host.runUntil(() -> host.otherApps.size() == 1, 20000));
        assertGamePage(host.otherApps.get(0));
        // With the tabs service present, the intent targets the browser's package.
        assertEquals(BROWSER, host.otherApps.get(0).getPackage());

        MyGames.row(host.current(), "Mahjong Garden").findViewById(R.id.playOnline).performClick();
        assertTrue(host.runUntil(() -> host.dialogTexts().contains(WARNING), 20000));
        // Cancelling the warning opens nothing: the second tap shows the dialog again, and the
        // list still holds only the first page.
        host.clickText("Cancel");
        MyGames.row(host.current(), "Mahjong Garden").findViewById(R.id.playOnline).performClick();
        assertTrue(host.runUntil(() -> host.dialogTexts().contains(WARNING), 20000));
        assertEquals(1, host.otherApps.size());
        host.clickText("Continue");
        assertTrue(host.runUntil(() -> host.otherApps.size() == 2, 20000));
        assertGamePage(host.otherApps.get(1));

        // Once the browser is gone, no package offers Custom Tabs, so the next page is expected
        // with no package set.
        packages.deletePackage(BROWSER);
        MyGames.row(host.current(), "Football Star Algeria").findViewById(R.id.playOnline).performClick();
        assertTrue(host.runUntil(() -> host.otherApps.size() == 3, 20000));
        assertGamePage(host.otherApps.get(2));
        assertNull(host.otherApps.get(2).getPackage());
    }

    private static void assertGamePage(Intent opened) throws Exception {
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        Uri page = opened.getData();
        // Scheme and authority are compared together, so the page must be on the stub server, port
        // included.
        assertEquals(BackendServer.get().getBaseUrl(), page.getScheme() + "://" + page.getAuthority());
        assertTrue(page.toString(), page.getPath().startsWith("/play/"));
    }
}
