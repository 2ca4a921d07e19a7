package com.quaravex.android.app.games;

import android.app.Activity;

import com.quaravex.android.app.games.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command here: runs the app under Robolectric as a person opens it (backend
 * replacement, launcher, home screen), prints what the home screen shows and writes a picture of
 * it to target/home.png. Run: mvn -B -ntp test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class AppStart {

    @Test
    public void openTheApp() throws Exception {
        AppHost host = new AppHost();
        host.launch();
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
