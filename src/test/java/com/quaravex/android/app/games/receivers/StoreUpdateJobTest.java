package com.quaravex.android.app.games.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.quaravex.android.app.games.AppHost;
import com.quaravex.android.app.games.activities.SplashActivity;

import dz.ooredoo.android.app.store.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 21: after the device's boot the first connection checks the server for a newer store; the
 * notification about it opens the store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class StoreUpdateJobTest {

    @Test
    public void firstConnectionAfterBootOffersTheStoreUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(host.runUntil(() -> shadowOf(notifications).getNotification(2) != null, 20000));

        Notification notification = shadowOf(notifications).getNotification(2);
        assertEquals(app.getString(R.string.firstAppUpdate_notificationTitle), shadowOf(notification).getContentTitle());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
    }
}
