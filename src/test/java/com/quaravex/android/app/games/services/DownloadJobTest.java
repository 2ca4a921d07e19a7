/*
 * Drives the whole store through AppHost on Robolectric, with the backend stub marking game 1001
 * as owned by the test's msisdn before the app starts. Each step acts on the screen the previous
 * step left and then waits in runUntil, with a time limit, for the next screen or state. Steps
 * must therefore run in this order, and each assertion only holds once the services' asynchronous
 * work has settled.
 */
package com.quaravex.android.app.games.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;

import com.quaravex.android.app.games.AppHost;
import com.quaravex.android.app.games.activities.GameDetailsActivity;
import com.quaravex.android.app.games.activities.MainActivity;
import com.quaravex.android.app.games.activities.MyGames;
import com.quaravex.android.app.games.activities.WalletActivity;
import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.model.MenuAction;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.utils.install.PackageUtils;
import com.quaravex.stubs.backend.BackendServer;

import dz.ooredoo.android.app.store.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * An owned native game is installed from "My games": DownloadService gets the delivery URL,
 * DownloadTask fetches the APK, the installer trampoline hands it to the package installer, and
 * the installed package turns the game's action into "Play", which launches the game; uninstalling
 * it from the game's details brings back its "Install".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class DownloadJobTest {

    @Test
    public void installFromMyGamesInstallsTheDeliveredApk() throws Exception {
        AppHost host = new AppHost();
        // Set before launch so that the ownership is already in the backend when the app first
        // loads the wallet.
        BackendServer.setOwned("213550000001", 1001);
        host.launch();
        // The home screen alone is not enough: the login must also have completed before the
        // wallet is opened from the drawer.
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity && MyApplication.getInstance().isLoggedIn(), 30000));
        assertTrue(host.chooseInDrawer(MenuAction.WALLET));
        // The row showing R.id.install rather than R.id.play means the game is owned but its
        // package is not yet on the device.
        assertTrue(host.runUntil(() -> host.current() instanceof WalletActivity
                && MyGames.shows(host.current(), "Desert Racer", R.id.install), 20000));

        MyGames.row(host.current(), "Desert Racer").findViewById(R.id.install).performClick();
        // Install only opens a confirmation dialog; its Download button is what starts the
        // delivery.
        assertTrue(host.runUntil(() -> host.dialogTexts().contains("Download"), 10000));
        // The dialog shows the date of the purchase the backend recorded (today).
        assertTrue(host.dialogTexts().contains(AppUtils.formatDate(System.currentTimeMillis())));
        host.clickText("Download");
        // The same row switching to R.id.play is the signal that download and installation both
        // finished.
        assertTrue(host.runUntil(() -> host.current() instanceof WalletActivity
                && MyGames.shows(host.current(), "Desert Racer", R.id.play), 30000));

        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // Version 3 is the version of the APK the backend stub delivers, and the installer name
        // shows the store itself installed it.
        assertEquals(3, packageManager.getPackageInfo("com.quaravex.games.desertracer", 0).versionCode);
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(),
                packageManager.getInstallerPackageName("com.quaravex.games.desertracer"));

        MyGames.row(host.current(), "Desert Racer").findViewById(R.id.play).performClick();
        // host.otherApps records intents for activities outside the store, so Play is checked by
        // the launch intent it sent.
        assertTrue(host.runUntil(() -> !host.otherApps.isEmpty(), 10000));
        assertEquals("com.quaravex.games.desertracer.MainActivity", host.otherApps.get(0).getComponent().getClassName());

        assertTrue(host.clickText("Desert Racer"));
        // The click is retried inside runUntil because Uninstall may not be shown yet when the
        // details screen first appears.
        assertTrue(host.runUntil(() -> host.current() instanceof GameDetailsActivity && host.clickText("Uninstall"), 20000));
        assertTrue(host.runUntil(() -> host.shownTexts().contains("Install"), 20000));
        // Checked on the package manager as well, not only on the button text.
        assertFalse(PackageUtils.isPackageInstalled(host.current(), "com.quaravex.games.desertracer"));
    }
}
