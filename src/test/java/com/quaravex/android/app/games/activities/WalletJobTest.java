/*
 * Registers two owned games for one user on the backend replacement and launches the app until it
 * is on the main screen and logged in. It then opens the wallet through the drawer and waits until
 * each game's row shows its expected button: install for one game, play-online for the other.
 */
package com.quaravex.android.app.games.activities;

import static org.junit.Assert.assertTrue;

import com.quaravex.android.app.games.AppHost;
import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.model.MenuAction;
import com.quaravex.stubs.backend.BackendServer;

import dz.ooredoo.android.app.store.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * "My games" from the drawer lists the games the server holds for the user, each with
 * the action its kind and state call for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class WalletJobTest {

    @Test
    public void myGamesListsTheOwnedGamesWithTheirActions() throws Exception {
        AppHost host = new AppHost();
        // Both games are registered before launch, so they are already owned when the app first
        // asks the backend.
        BackendServer.setOwned("213550000001", 1001);
        BackendServer.setOwned("213550000001", 1004);
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity && MyApplication.getInstance().isLoggedIn(), 30000));

        assertTrue(host.chooseInDrawer(MenuAction.WALLET));

        // All three parts must hold at once, the wallet screen current and both rows with their
        // buttons; the condition is retried until true or 20 seconds pass.
        assertTrue(host.runUntil(() -> host.current() instanceof WalletActivity
                && MyGames.shows(host.current(), "Desert Racer", R.id.install)
                && MyGames.shows(host.current(), "Football Star Algeria", R.id.playOnline), 20000));
    }
}
