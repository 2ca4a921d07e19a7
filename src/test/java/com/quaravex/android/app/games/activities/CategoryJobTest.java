/*
 * Walks one navigation path, checking each screen's class and the texts it shows. The path goes
 * from the home screen to a highlighted category's "More", back, then into a genre, a game, and
 * the game's recommendation and developer links. A recursive search finds a visible TextView by
 * its exact text, so the test can climb from a category title to the row that holds that row's
 * "More" button.
 */
package com.quaravex.android.app.games.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaravex.android.app.games.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import dz.ooredoo.android.app.store.R;

import static org.junit.Assert.assertTrue;

/**
 * A category row's "More" opens the category page, a genre tile the genre page; on a
 * game's page, "More" of the recommendations opens their list and "More" of the developer's
 * games opens the developer's page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class CategoryJobTest {

    @Test
    public void categoryGenreRecommendationAndDeveloperPagesListTheirGames() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        // Waits for a genre name on the home screen before switching tabs.
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity
                && host.shownTexts().contains("Racing"), 30000));
        host.clickText("Highlights");
        // Waits for the category title, since the Highlights content appears only after the tab
        // click.
        assertTrue(host.runUntil(() -> host.shownTexts().contains("Join the Games Club"), 15000));
        View row = find(host.current().getWindow().getDecorView(), "Join the Games Club");
        // Climbs parents from the title until an ancestor holds a "More" button, so the click hits
        // the button of this category's row and not the first one in the window.
        while (row.findViewById(R.id.highlightsCategoryTeaser_more) == null) {
            row = (View) row.getParent();
        }
        // Clicked directly because the button is found by id, not by a text clickText could match.
        row.findViewById(R.id.highlightsCategoryTeaser_more).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof CategoryDetailsActivity && host.shownTexts().containsAll(
                Arrays.asList("Join the Games Club", "The games our editors play this week.", "Oasis Defender", "Desert Racer")), 15000));
        host.current().onBackPressed();

        // Back on top, the home screen reloads its content if it changed meanwhile (login).
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity && host.clickText("Racing"), 20000));
        assertTrue(host.runUntil(() -> host.current() instanceof GenreDetailsActivity && host.shownTexts().containsAll(
                Arrays.asList("Racing", "Cars, bikes and camels at full speed.", "Desert Racer")), 15000));
        host.clickText("Desert Racer");
        assertTrue(host.runUntil(() -> host.current() instanceof GameDetailsActivity
                && host.shownTexts().contains("More by Sahara Studios"), 15000));
        // Kept because both "More" links are clicked on this same details screen, the second after
        // returning from the recommendation list.
        GameDetailsActivity details = (GameDetailsActivity) host.current();

        details.findViewById(R.id.gameDetails_recommendation_more).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof RecommendationDetailsActivity && host.shownTexts().containsAll(
                Arrays.asList("Oasis Defender", "Space Nomads", "Football Star Algeria")), 15000));
        // Back closes the list, and the details screen kept above is on top again.
        host.current().onBackPressed();

        details.findViewById(R.id.gameDetails_moreByDeveloper_more).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof DeveloperDetailsActivity && host.shownTexts().containsAll(
                Arrays.asList("Sahara Studios", "Space Nomads", "Oasis Defender", "Desert Racer")), 15000));
        // Another developer's name must be absent, showing the page lists only this developer's
        // games.
        assertTrue(!host.shownTexts().contains("Atlas Games"));
    }

    /**
     * Searches depth first and returns the first match, or null when no view matches.
     */
    private static View find(View view, String text) {
        // contentEquals compares against any CharSequence, including styled text, and isShown also
        // requires every ancestor to be visible.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are searched in index order, so an earlier subtree wins when a text
                // appears twice.
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
