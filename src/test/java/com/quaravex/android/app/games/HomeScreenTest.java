package com.quaravex.android.app.games;

import com.quaravex.android.app.games.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class HomeScreenTest {

    @Test
    public void launcherOpensTheHomeScreenWithTheCataloguesCollectionsAndGames() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity
                && host.shownTexts().contains("Desert Racer"), 30000));
        List<String> texts = host.shownTexts();
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Highlights", "Top downloads", "Games Club")));
        assertTrue(texts.toString(), texts.contains("Sahara Studios"));
    }
}
