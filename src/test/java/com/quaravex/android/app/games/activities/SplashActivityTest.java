/*
 * Two Robolectric tests of start-up routing. The first builds SplashActivity from a MAIN intent,
 * finds the GetShopConfigIntentService request it started and answers through that request's
 * ResultReceiver with a configuration from StoredShopConfig.create. It then expects a session and
 * a start of MainActivity flagged as app entry. The second test stores a session first and builds
 * each screen from the intent the previous one started. The push intent goes to
 * GameDetailsActivity, which finishes and starts the splash; the splash starts MainActivity, which
 * forwards to GameDetailsActivity with the push's game and campaign ids.
 */
package com.quaravex.android.app.games.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.communication.services.oe.GetShopConfigIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher opens the home screen once the shop configuration is there. A screen opened before
 * the app has started (a push for a game) goes through the splash: the home screen opens as app
 * entry and forwards to that screen with the push's extras.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void firstStartWaitsForTheShopConfiguration() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Nothing is started before the configuration arrives.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The splash's own request, after the one MyApplication sent at start.
        Intent request = null;
        // getNextStartedService removes each intent as it reads it, so the loop drains the queue
        // and the last matching request is kept.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (GetShopConfigIntentService.class.getName().equals(started.getComponent().getClassName())) {
                request = started;
            }
        }
        Bundle result = new Bundle();
        result.putParcelable("shopConfig", StoredShopConfig.create());
        // The sender is set to the service's TAG, as in a reply from that service.
        result.putString("sender", GetShopConfigIntentService.TAG);
        ((ResultReceiver) request.getParcelableExtra("RESULT_RECEIVER")).send(Activity.RESULT_OK, result);
        // Idling runs any work posted on the main looper before the result is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(MyApplication.getInstance().getSession());
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("isAppEntry", false));
    }

    @Test
    public void coldPushOpensTheGameThroughSplashAndHome() {
        StoredShopConfig.store();
        // The values 7L and "spring" are traced through to the extras of the final intent.
        Intent push = GameDetailsActivity.createPushNotificationIntent(RuntimeEnvironment.getApplication(), 7L, "spring");

        // Only create() is run, as the screen is expected to finish at once and hand over to the
        // splash.
        GameDetailsActivity cold = Robolectric.buildActivity(GameDetailsActivity.class, push).create().get();
        Intent splash = shadowOf(cold).getNextStartedActivity();
        assertTrue(cold.isFinishing());
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());

        // Built from the intent the game screen started, so the push extras travel with it.
        SplashActivity splashActivity = Robolectric.buildActivity(SplashActivity.class, splash).create().get();
        Intent home = shadowOf(splashActivity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("isAppEntry", false));

        // Built from the splash's intent, so the forwarded extras come from the chain above.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).create().get();
        Intent game = shadowOf(main).getNextStartedActivity();
        assertEquals(GameDetailsActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(7L, game.getLongExtra("gameId", 0));
        assertEquals("spring", game.getStringExtra("campaignId"));
    }
}
