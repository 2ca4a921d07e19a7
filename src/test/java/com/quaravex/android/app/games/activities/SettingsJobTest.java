/*
 * One end-to-end test through AppHost. It first searches from the home screen's app bar so that
 * one recent search exists. It then opens settings from the drawer, checks the version, toggles
 * push and clears the history through a confirmation dialog. Finally it opens the debug screen and
 * resets the tutorial flag. clickPreference finds a key in the fragment's PreferenceScreen and
 * clicks the matching list row, and recentSearches counts the rows the search suggestions provider
 * returns. The order matters: the search must be stored before the count of 1 is checked, and the
 * tutorial flag is set before the reset so that the reset has something to clear.
 */
package com.quaravex.android.app.games.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import com.quaravex.android.app.games.AppHost;
import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.model.MenuAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import dz.ooredoo.android.app.store.R;

/**
 * The settings screen from the drawer shows the version, turns push off and clears the
 * recent searches; the debug screen resets the tutorial.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PostingResultReceiver.class, AppHost.ManifestSearchManager.class})
public class SettingsJobTest {

    // The suggestions provider's query path, read directly to count the stored searches.
    private static final Uri RECENT_SEARCHES = Uri.parse(
            "content://dz.ooredoo.android.app.store.database.contentprovider.SearchSuggestionsProvider/search_suggest_query");

    @Test
    public void settingsTurnPushOffAndClearSearchHistoryAndDebugScreenResetsTheTutorial() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity
                && host.shownTexts().contains("Desert Racer"), 60000));
        MenuItem search = ((Toolbar) host.current().findViewById(R.id.appBar_toolbar)).getMenu().findItem(R.id.appBar_action_search);
        // The action view is expanded first, so its SearchView exists to take the query.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("desert", true);
        assertTrue(host.runUntil(() -> host.current() instanceof SearchResultsActivity
                && host.shownTexts().contains("Desert Racer"), 60000));
        // Leaves the results screen before the drawer is used.
        host.current().onBackPressed();

        assertTrue(host.chooseInDrawer(MenuAction.SETTINGS));
        assertTrue(host.runUntil(() -> host.current() instanceof SettingsActivity
                && host.shownTexts().contains("Clear search history"), 60000));
        // The version preference's title must read exactly "Version 1.0.0".
        assertEquals("Version 1.0.0", preferences(host).findPreference(host.current().getString(R.string.settings_key_version)).getTitle());
        // Exactly one row is expected: the single query submitted above.
        assertTrue(host.runUntil(() -> recentSearches(host) == 1, 60000));
        assertTrue(MyApplication.getInstance().getSettings().isPushEnabled());
        // Push starts enabled, and one tap turns it off.
        clickPreference(host, R.string.settings_key_push_enabled);
        assertFalse(MyApplication.getInstance().getSettings().isPushEnabled());

        clickPreference(host, R.string.settings_key_clearSearchHistory);
        // This wait isn't asserted. The next line then needs a dialog to be there, and
        // BUTTON_POSITIVE confirms the clear.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> recentSearches(host) == 0, 60000));
        host.current().onBackPressed();

        // Set first, so the debug reset has a true flag to turn false.
        MyApplication.getInstance().getSettings().setTutorialAlreadyDisplayed();
        assertTrue(host.chooseInDrawer(MenuAction.DEBUG_SCREEN));
        assertTrue(host.runUntil(() -> host.current() instanceof DebugScreenActivity
                && host.shownTexts().contains("Reset the tutorial"), 60000));
        clickPreference(host, R.string.debug_key_tutorial_reset);
        assertFalse(MyApplication.getInstance().getSettings().isTutorialAlreadyDisplayed());
    }

    private static int recentSearches(AppHost host) {
        // try-with-resources closes the cursor after its row count is read.
        try (Cursor rows = host.current().getContentResolver().query(RECENT_SEARCHES, null, " ?", new String[]{""}, null)) {
            return rows.getCount();
        }
    }

    /** Taps the preference with the given key in the screen's preference list. */
    private static void clickPreference(AppHost host, int key) {
        Activity activity = host.current();
        PreferenceFragment fragment = preferences(host);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Only the top-level preferences of the screen are searched.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (activity.getString(key).equals(screen.getPreference(i).getKey())) {
                // ListView positions include header views, so preference i is clicked at position
                // i plus the header count; with one header, the third preference (i = 2) is
                // clicked at position 3.
                list.performItemClick(null, i + list.getHeaderViewsCount(), i);
                return;
            }
        }
        // Fails when no top-level preference has the key.
        throw new AssertionError("no preference " + activity.getString(key));
    }

    private static PreferenceFragment preferences(AppHost host) {
        // Both the settings screen and the debug screen are reached through the fragment in
        // settings_contentFragment.
        return (PreferenceFragment) host.current().getFragmentManager().findFragmentById(R.id.settings_contentFragment);
    }
}
