package com.quaravex.android.app.games.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.quaravex.android.app.games.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import dz.ooredoo.android.app.store.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app bar's share on a game's page hands its title and link to the system chooser;
 * the target the user picks comes back through ShareChooserBroadcastReceiver and is tracked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class ShareJobTest {

    @Test
    public void sharingAGameOffersItsLinkAndTracksTheChosenApp() throws Exception {
        AppHost host = new AppHost();
        GameDetailsActivity details = GameDetailsJobTest.openDesertRacer(host);
        MenuItem share = ((Toolbar) details.findViewById(R.id.appBar_toolbar)).getMenu().findItem(R.id.appBar_action_share);
        assertTrue(host.runUntil(share::isVisible, 10000));
        details.onOptionsItemSelected(share);
        assertTrue(host.runUntil(() -> !host.otherApps.isEmpty(), 5000));

        Intent chooser = host.otherApps.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Desert Racer", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://localhost/game/1001", shared.getStringExtra(Intent.EXTRA_TEXT));

        // The system reports the app the user picked through the chooser's IntentSender (its
        // extra's name differs between Android versions).
        IntentSender chosen = null;
        for (String key : chooser.getExtras().keySet()) {
            if (chooser.getExtras().get(key) instanceof IntentSender) {
                chosen = (IntentSender) chooser.getExtras().get(key);
            }
        }
        chosen.sendIntent(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.example.mail", "com.example.mail.Compose")), null, null);
        assertTrue(host.runUntil(() -> ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.contains("Click_Share_To_com.example.mail")), 5000));
    }
}
