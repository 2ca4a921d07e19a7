/*
 * Drives the home screen's navigation drawer through AppHost, starting from a full app launch.
 * Each drawer entry is picked by `choose`, which opens the drawer and taps the row that `position`
 * finds by its `MenuEntry` key. The test then waits for the expected activity, keeps the intent
 * that started it, and finishes that activity so the home screen is on top again before the next
 * entry. Entries that stay on the home screen are checked at the end: tab switches, intents the
 * activity recorded, and dialog fragments.
 */
package com.quaravex.android.app.games.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.quaravex.android.app.games.AppHost;
import com.quaravex.android.app.games.model.MenuEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import dz.ooredoo.android.app.store.R;

/**
 * The drawer of the home screen lists the CMS navigation entries and the fixed ones, and
 * each opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class DrawerJobTest {

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        // Until the drawer holds the CMS entry "Game of the week", the CMS navigation has not
        // arrived, so the launch wait checks for it as well as the home screen.
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity
                && position(host.current(), "Game of the week") >= 0, 30000));
        Activity home = host.current();

        // A `LinkedHashMap` keeps the entries in the order they were put, so screens open in this
        // order, and a failing wait names its label through the assert message.
        Map<String, Class<? extends Activity>> screens = new LinkedHashMap<>();
        screens.put("Puzzle games", GenreDetailsActivity.class);
        screens.put("Play online", CategoryDetailsActivity.class);
        screens.put("Game of the week", GameDetailsActivity.class);
        screens.put("My games", WalletActivity.class);
        screens.put("My subscriptions", SubscriptionsActivity.class);
        screens.put("Settings", SettingsActivity.class);
        screens.put("Help", HelpActivity.class);
        screens.put("FAQ", FaqActivity.class);
        screens.put("About", AboutActivity.class);
        screens.put("Debug", DebugScreenActivity.class);
        // Keyed by activity class, because each class opens once here and the extras are checked
        // after the loop.
        Map<Class<?>, Intent> opened = new HashMap<>();
        for (Map.Entry<String, Class<? extends Activity>> screen : screens.entrySet()) {
            choose(home, screen.getKey());
            assertTrue(screen.getKey(), host.runUntil(() -> screen.getValue().isInstance(host.current()), 20000));
            // The intent is saved before `finish`, so its extras can still be read once the screen
            // is gone.
            opened.put(screen.getValue(), host.current().getIntent());
            // `choose` works on the home activity, so each screen must close and the home screen
            // must be back on top before the next label is tapped.
            host.current().finish();
            // Back on top, the home screen reloads its CMS entries if the content changed (login).
            assertTrue(host.runUntil(() -> host.current() == home && position(home, "Game of the week") >= 0, 20000));
        }
        // These are the ids the drawer entries put into their intents: "puzzle" as `genreId`, 503
        // as `categoryId` and 1007 as `gameId`. The 0 defaults make a missing extra fail the
        // assert.
        assertEquals("puzzle", opened.get(GenreDetailsActivity.class).getStringExtra("genreId"));
        assertEquals(503L, opened.get(CategoryDetailsActivity.class).getLongExtra("categoryId", 0L));
        assertEquals(1007L, opened.get(GameDetailsActivity.class).getLongExtra("gameId", 0L));

        // A CMS app link turns the home screen to its tab.
        choose(home, "Top games");
        // Has no wait of its own: the app link only changes the pager's current item on this same
        // activity.
        ViewPager tabs = home.findViewById(R.id.main_tabPager);
        // Compares the adapter's title for the current page, which does not depend on where the
        // tab sits in the pager.
        assertTrue(host.runUntil(() -> "Top downloads".equals(tabs.getAdapter().getPageTitle(tabs.getCurrentItem())), 5000));

        // A CMS web entry and the customer site open in the browser; the voucher entry opens its dialog.
        choose(home, "Operator");
        // Reads the intent the home activity recorded in Robolectric's shadow; no browser runs.
        assertEquals("http://127.0.0.1:18080/web/operator", shadowOf(home).getNextStartedActivity().getDataString());
        choose(home, "Customer service");
        // Action and data are both checked, so a view intent aimed at the customer web page is
        // required.
        Intent customerSite = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, customerSite.getAction());
        assertEquals("http://127.0.0.1:18080/web/customer", customerSite.getDataString());
        choose(home, "Redeem a voucher");
        // The dialog counts as shown once the support fragment manager holds a fragment under this
        // tag.
        assertTrue(host.runUntil(() -> ((MainActivity) home).getSupportFragmentManager()
                .findFragmentByTag("redeemVoucherDialog") != null, 5000));
    }

    /** Opens the drawer with the app bar's menu button and taps the entry, as a person does. */
    private static void choose(Activity activity, String label) {
        // `android.R.id.home` is the app bar's navigation button; passing it to
        // `onOptionsItemSelected` opens the drawer.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        ListView drawer = activity.findViewById(R.id.drawer);
        int position = position(activity, label);
        // A missing entry fails with the label as the message, instead of clicking at -1.
        assertTrue(label, position >= 0);
        // The row view comes from the adapter, so the click listener gets a real view; position
        // serves as both position and id.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
    }

    /**
     * A linear scan of the adapter that compares each item's `MenuEntry` key with the label. It
     * returns -1 when no item matches, for example before the CMS entries have loaded.
     */
    private static int position(Activity activity, String label) {
        ListView drawer = activity.findViewById(R.id.drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (label.equals(((MenuEntry) drawer.getAdapter().getItem(i)).getKey())) {
                return i;
            }
        }
        return -1;
    }
}
