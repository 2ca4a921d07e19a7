/*
 * Checks, through a launched app, that the home screen shows its tabs, collections and games, and
 * that tapping a game card or a genre cell opens the matching screen. Each test builds its own
 * AppHost, launches it, then polls with runUntil until a condition holds or the timeout in
 * milliseconds runs out, and the boolean it returns goes straight into assertTrue.
 */
package com.quaravex.android.app.games;

import com.quaravex.android.app.games.activities.GameDetailsActivity;
import com.quaravex.android.app.games.activities.GenreDetailsActivity;
import com.quaravex.android.app.games.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class HomeScreenTest {

    @Test
    public void launcherOpensTheHomeScreenWithTheCataloguesCollectionsAndGames() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        // Waits for a game title as well as the screen class, since the main screen can be on top
        // before its content is shown.
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity
                && host.shownTexts().contains("Desert Racer"), 30000));
        List<String> texts = host.shownTexts();
        // The message prints every shown text when a label is missing.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Highlights", "Top downloads", "Games Club")));
        assertTrue(texts.toString(), texts.contains("Sahara Studios"));
        // The promo dialog and the CMS collection's teaser popup come up over the home screen.
        assertTrue(host.runUntil(() -> host.dialogTexts().containsAll(java.util.Arrays.asList(
                "Discover new games every week.", "Try the Games Club free for 3 days")), 5000));
    }

    @Test
    public void gameCardsAndGenreCellsOpenTheirScreens() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity
                && host.shownTexts().contains("Word Souk"), 30000));
        // Kept so the later check requires this same instance back on top, not a new home screen.
        MainActivity home = (MainActivity) host.current();

        assertTrue(host.clickText("Word Souk"));
        assertTrue(host.runUntil(() -> host.current() instanceof GameDetailsActivity
                && host.shownTexts().contains("Kasbah Interactive"), 20000));
        // The default of 0 makes a card that passes no id fail against the expected 1005.
        assertEquals(1005L, host.current().getIntent().getLongExtra("gameId", 0L));
        host.current().finish();

        // Back on top, the home screen reloads its content if it changed meanwhile (login).
        assertTrue(host.runUntil(() -> host.current() == home && host.clickText("Genres"), 20000));
        // The click is retried inside runUntil until the genre cell exists, because the genre tab
        // fills in after the click on it.
        assertTrue(host.runUntil(() -> host.clickText("Puzzle"), 20000));
        assertTrue(host.runUntil(() -> host.current() instanceof GenreDetailsActivity
                && host.shownTexts().contains("Games that make you think."), 20000));
    }
}
