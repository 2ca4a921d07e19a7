package com.quaravex.android.app.games.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.quaravex.android.app.games.AppHost;
import com.quaravex.android.app.games.activities.GameDetailsActivity;
import com.quaravex.android.app.games.activities.MainActivity;
import com.quaravex.android.app.games.application.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A push message from the store's sender shows a notification; tapping it opens the game
 * it names, or the store's page its link names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class PushJobTest {

    /** GCM hands a message from the store's sender to the app's listener service; answers the notification shown. */
    private static Notification push(AppHost host, String text, String contentType, String content) throws InterruptedException {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, MyGcmListenerService.class)
                .putExtra("from", "100000000000").putExtra("notificationText", text)
                .putExtra("contentType", contentType).putExtra("content", content).putExtra("campaignId", "spring"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(host.runUntil(() -> shadowOf(notifications).getNotification(1) != null, 10000));
        return shadowOf(notifications).getNotification(1);
    }

    @Test
    public void pushNotificationOpensTheGame() throws Exception {
        AppHost host = new AppHost();
        Notification notification = push(host, "A new puzzle is out", "Game", "1002");
        assertEquals("A new puzzle is out", shadowOf(notification).getContentText());

        host.open(notification.contentIntent);
        assertTrue(host.runUntil(() -> host.current() instanceof GameDetailsActivity
                && host.shownTexts().contains("Casbah Puzzle"), 30000));
        // The login registers this device for pushes with the store's server, once.
        assertTrue(host.runUntil(() -> host.backend().received("push").size() == 1, 20000));
        host.runUntil(() -> false, 3000);
        assertEquals(1, host.backend().received("push").size());
    }

    @Test
    public void urlPushOpensHomeOnceWithNoScreenOpen() throws Exception {
        AppHost host = new AppHost();
        // Through the splash to home, which stays.
        host.open(push(host, "See what is new", "Url", "http://localhost/highlights").contentIntent);
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity && host.shownTexts().contains("Desert Racer"), 30000));
        Activity home = host.current();
        host.runUntil(() -> false, 3000);
        assertSame(home, host.current());
    }
}
