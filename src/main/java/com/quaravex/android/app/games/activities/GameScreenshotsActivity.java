/*
 * Shows a game's screenshots full screen in a swipeable pager, opening at the position passed by
 * createIntent. With connectivity, onCreate tracks the screen, switches the window to full screen,
 * sets the layout and gives the game's screenshot list to ScreenshotsPagerAdapter. Without
 * connectivity none of these steps run. createTrackingStateBundle adds the game's details to the
 * tracking data for this screen.
 */
package com.quaravex.android.app.games.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.quaravex.android.app.games.adapters.list.ScreenshotsPagerAdapter;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.network.NetworkUtils;
import com.quaravex.android.store.catalog.Game;

import dz.ooredoo.android.app.store.R;

public class GameScreenshotsActivity extends AbstractActivity {
    /*
     * Intent extras
     */
    private Game game;

    public static Intent createIntent(Context context, Game game, int selectedScreenshotPosition) {
        Intent intent = new Intent(context, GameScreenshotsActivity.class);
        intent.putExtra("game", game);
        intent.putExtra("selectedScreenshotPosition", selectedScreenshotPosition);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Required extra: the adapter and createTrackingStateBundle dereference game without a null check.
        game = getIntent().getParcelableExtra("game");
        // When the extra is missing, the pager opens on the first screenshot, at position 0.
        int selectedScreenshotPosition = getIntent().getIntExtra("selectedScreenshotPosition", 0);

        // Offline, nothing is tracked and no layout is set.
        if (NetworkUtils.checkConnectivity(this)) {
            trackScreen();
            AppDisplayUtils.setFullScreen(this.getWindow());

            setContentView(R.layout.activity_game_screenshots);

            ViewPager screenshotsPager = (ViewPager) findViewById(R.id.gameScreenshotsActivity_screenshotsPager);
            ScreenshotsPagerAdapter screenshotsPagerAdapter = new ScreenshotsPagerAdapter(this, game.getArtworks().getScreenShots());

            screenshotsPager.setAdapter(screenshotsPagerAdapter);
            // Passing false skips the scroll animation, so the pager opens directly on the chosen
            // screenshot.
            screenshotsPager.setCurrentItem(selectedScreenshotPosition, false);
        }
    }

    @Override
    public String getAdobePageName() {
        return "Article Detail";
    }

    @Override
    public String getAnalyticsKey() {
        return "Article Detail Screenshot";
    }

    @Override
    protected boolean usesAdobeTracking() {
        return false;
    }

    @Override
    protected Bundle createTrackingStateBundle() {
        Bundle bundle = super.createTrackingStateBundle();

        // Tracking info for the screen comes from the game's id, title and publisher.
        getTracker().putItemParams(bundle, game.getId(), game.getTitle(), game.getPublisher());

        return bundle;
    }

    @Override
    public String getAnalyticsPath() {
        return null;
    }

    @Override
    public boolean usesAnalyticsTracking() {
        return false;
    }
}
