package com.quaravex.android.app.games.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.quaravex.android.app.games.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import dz.ooredoo.android.app.store.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A game card opens the game's details (header, age rating, badge, price, description,
 * average rating, recommendations, more by the developer), a screenshot opens the gallery at it,
 * and once the game is in the wallet the user's rating is sent and read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class GameDetailsJobTest {

    @Test
    public void aGameCardOpensTheDetailsWithGalleryAndRating() throws Exception {
        AppHost host = new AppHost();
        GameDetailsActivity details = openDesertRacer(host);
        List<String> shown = Arrays.asList("Sahara Studios", "18 MB", "PEGI 7", "Free", "No ads", "Very good",
                "You may also like", "Football Star Algeria", "More by Sahara Studios", "Space Nomads");
        assertTrue(host.shownTexts().toString(), host.runUntil(() -> host.shownTexts().containsAll(shown), 15000));
        assertTrue(host.shownTexts().contains("Race across the dunes of the Sahara in twelve stages, from Ghardaia to Tamanrasset."
                + "\nFour cars to unlock.\nNight stages with headlights only.\nBeat your friends' times."));

        // The description shows three lines and "More"; the first tap shows it whole.
        assertTrue(host.clickText("More"));
        assertTrue(host.runUntil(() -> host.shownTexts().contains("Less"), 5000));

        // The second screenshot (after the first and its separator) opens the gallery there.
        ((ViewGroup) details.findViewById(R.id.screenshotsScrollContent)).getChildAt(2).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof GameScreenshotsActivity, 5000));
        ViewPager gallery = (ViewPager) host.current().findViewById(R.id.gameScreenshotsActivity_screenshotsPager);
        assertEquals(3, gallery.getAdapter().getCount());
        assertEquals(1, gallery.getCurrentItem());
        host.current().onBackPressed();

        // Only a game in the wallet can be rated: get the free game, then rate it.
        details.findViewById(R.id.gameDetails_header_buy).performClick();
        assertTrue(host.runUntil(() -> dialog(details, "subscriptionRepurchaseReminderDialog") != null, 10000));
        ((AlertDialog) dialog(details, "subscriptionRepurchaseReminderDialog").getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> dialog(details, "prePurchaseDialog") != null, 10000));
        ((ViewGroup) dialog(details, "prePurchaseDialog").getDialog().findViewById(R.id.prePurchaseDialog_list))
                .getChildAt(0).findViewById(R.id.buy).performClick();
        assertTrue(host.runUntil(() -> host.shownTexts().contains("You have not rated this game yet."), 15000));

        RatingBar userRating = (RatingBar) details.findViewById(R.id.userRatingBar);
        assertTrue(userRating.isEnabled());
        userRating.setRating(4);
        details.findViewById(R.id.userRatingSubmitButton).performClick();
        assertTrue(host.runUntil(() -> host.shownTexts().contains("You have rated this game."), 10000));
        assertTrue(host.shownTexts().contains("4/5"));
    }

    /** From the app's start: the home screen, then a tap on the Desert Racer card. */
    static GameDetailsActivity openDesertRacer(AppHost host) throws Exception {
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity
                && host.shownTexts().contains("Desert Racer"), 30000));
        host.clickText("Desert Racer");
        assertTrue(host.runUntil(() -> host.current() instanceof GameDetailsActivity
                && host.shownTexts().contains("PEGI 7"), 20000));
        return (GameDetailsActivity) host.current();
    }

    static DialogFragment dialog(GameDetailsActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
