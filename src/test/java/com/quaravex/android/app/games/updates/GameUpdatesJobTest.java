/*
 * Seeds Robolectric's package manager with version 1 of the racer game, recorded as installed by
 * the store itself, and marks game 1001 as owned in the backend stub. It then drives the login, a
 * sync on the content provider's authority, the notification with id 3 and that notification's
 * first action. The final wait for the package's versionCode to reach 3 is what proves the update
 * was installed.
 */
package com.quaravex.android.app.games.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.quaravex.android.app.games.AppHost;
import com.quaravex.android.app.games.activities.MainActivity;
import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.database.contentprovider.MyContentProvider;
import com.quaravex.stubs.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The login schedules the game-update sync; the sync finds a newer version of a game the
 * store installed, notifies, and the notification's "Update all" installs the new version.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class GameUpdatesJobTest {

    private static final String RACER = "com.quaravex.games.desertracer";

    @Test
    public void syncNotifiesAnUpdateAndUpdateAllInstallsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Version 1 is below the version the sync finds, so an update is due.
        PackageInfo installed = new PackageInfo();
        installed.packageName = RACER;
        installed.versionCode = 1;
        shadowOf(app.getPackageManager()).installPackage(installed);
        // The store's own package as installer marks this as a game the store installed.
        app.getPackageManager().setInstallerPackageName(RACER, app.getPackageName());
        AppHost host = new AppHost();
        // Owned before launch so that the home screen can show the game's Play button.
        BackendServer.setOwned("213550000001", 1001);
        host.launch();
        // Waiting for Play confirms that the app matched the installed package to the owned game
        // before the sync runs.
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity && MyApplication.getInstance().isLoggedIn()
                && host.shownTexts().contains("Play"), 30000));

        // Runs the sync for MyContentProvider's authority now instead of waiting for the schedule
        // the login sets up.
        host.sync(MyContentProvider.AUTHORITY);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertTrue(host.runUntil(() -> notifications.getNotification(3) != null, 20000));
        Notification notification = notifications.getNotification(3);
        // actions[0] is the notification's first action; opening its PendingIntent runs it as a
        // tap would.
        host.open(notification.actions[0].actionIntent);

        // 3 is the version of the APK the backend stub delivers.
        assertTrue(host.runUntil(() -> versionCode(app.getPackageManager()) == 3, 30000));
    }

    private static int versionCode(PackageManager packageManager) {
        try {
            return packageManager.getPackageInfo(RACER, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // -1 for a missing package means that a removed package never matches the expected
            // version.
            return -1;
        }
    }
}
