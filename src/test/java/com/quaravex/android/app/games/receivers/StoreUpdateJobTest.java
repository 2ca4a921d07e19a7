package com.quaravex.android.app.games.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.quaravex.android.app.games.AppHost;
import com.quaravex.android.app.games.activities.MainActivity;
import com.quaravex.android.app.games.activities.SplashActivity;

import dz.ooredoo.android.app.store.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * After the device's boot the first connection checks the server for a newer store; the
 * notification about it, tapped while the store runs, opens the store's home anew, which downloads
 * the offered version and hands its APK to the package installer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class StoreUpdateJobTest {

    @Test
    public void firstConnectionAfterBootOffersTheStoreUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost();
        // The device's storage, mounted with room for the download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);

        // The store runs when the notification comes.
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity, 30000));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(host.runUntil(() -> shadowOf(notifications).getNotification(2) != null, 20000));

        Notification notification = shadowOf(notifications).getNotification(2);
        assertEquals(app.getString(R.string.firstAppUpdate_notificationTitle), shadowOf(notification).getContentTitle());
        assertEquals(SplashActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        host.open(notification.contentIntent);
        assertTrue(host.runUntil(() -> installedVersion(app) == 22, 30000));
    }

    private static int installedVersion(Application app) {
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
