package com.quaravex.android.app.games.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quaravex.android.app.games.AppHost;
import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.stubs.backend.BackendServer;

import dz.ooredoo.android.app.store.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A user whose games were stored on an earlier (online) start opens the app without a
 * network: the network error screen leads to the offline wallet, which opens the installed game and
 * shows a game removed behind the store's back as not installed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class NoNetworkJobTest {

    private static final String RACER = "com.quaravex.games.desertracer";
    private static final String CHESS = "com.quaravex.games.chessmasters";

    @Test
    public void withoutNetworkTheOfflineWalletOpensAnInstalledGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.installWithLauncher(RACER);
        AppHost.installWithLauncher(CHESS);
        AppHost host = new AppHost();
        BackendServer.setOwned("213550000001", 1001);
        BackendServer.setOwned("213550000001", 1007);
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity && MyApplication.getInstance().isLoggedIn()
                && host.shownTexts().contains("Play"), 30000));
        // Chess Masters is removed with no broadcast, as while the store was not running.
        shadowOf(app.getPackageManager()).removePackage(CHESS);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.current().finish();
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof NetworkErrorActivity, 20000));
        host.current().findViewById(R.id.networkErrorActivity_goToWalletButton).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof OfflineWalletActivity
                && host.shownTexts().contains("Desert Racer"), 20000));
        assertTrue(host.runUntil(() -> MyGames.shows(host.current(), "Chess Masters", R.id.install), 10000));
        assertTrue(host.clickText("Desert Racer"));
        host.runUntil(() -> !host.otherApps.isEmpty(), 5000);

        assertEquals(RACER, host.otherApps.get(0).getComponent().getPackageName());
    }

    /** A game installed earlier, with its launcher activity. */
}
