package com.quaravex.android.app.games;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.quaravex.android.app.games.activities.MainActivity;
import com.quaravex.android.app.games.activities.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import dz.ooredoo.android.app.store.R;

/**
 * The app's start command here: runs the app under Robolectric as a person opens it after a fresh
 * install (backend replacement, launcher, the first-start tutorial's pages, which it goes through
 * and leaves with back, home screen), prints what the tutorial's pages and the home screen show
 * and writes a picture of the home screen to target/home.png. Run: mvn -B -ntp test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class AppStart {

    @Test
    public void openTheApp() throws Exception {
        AppHost host = new AppHost(true);
        host.launch();
        host.runUntil(() -> host.current() instanceof TutorialActivity, 30000);
        ViewPager pager = host.current().findViewById(R.id.tutorialActivity_pager);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page);
            host.runUntil(() -> false, 500);
            System.out.println("Tutorial page " + (page + 1) + ": " + host.shownTexts());
        }
        host.current().onBackPressed();
        host.runUntil(() -> host.current() instanceof MainActivity && host.shownTexts().size() > 3, 30000);
        host.runUntil(() -> false, 3000);
        Activity screen = host.current();
        System.out.println("Screen: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        for (String text : host.shownTexts()) {
            System.out.println("  " + text);
        }
        host.screenshot("target/home.png", 480, 800);
        System.out.println("Picture: target/home.png");
    }
}
