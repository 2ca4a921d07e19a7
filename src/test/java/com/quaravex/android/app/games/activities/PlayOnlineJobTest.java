package com.quaravex.android.app.games.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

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
 * Job 9: an owned online game's "Play online" asks the server for its delivery URL and opens it
 * in the browser (no custom tabs service here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class PlayOnlineJobTest {

    @Test
    public void playOnlineOpensTheDeliveredGamePage() throws Exception {
        AppHost host = new AppHost();
        BackendServer.setOwned("213550000001", 1004);
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity && MyApplication.getInstance().isLoggedIn(), 30000));
        assertTrue(host.chooseInDrawer(MenuAction.WALLET));
        assertTrue(host.runUntil(() -> host.current() instanceof WalletActivity
                && MyGames.shows(host.current(), "Football Star Algeria", R.id.playOnline), 20000));

        MyGames.row(host.current(), "Football Star Algeria").findViewById(R.id.playOnline).performClick();
        assertTrue(host.runUntil(() -> !host.otherApps.isEmpty(), 20000));

        Intent opened = host.otherApps.get(0);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        Uri page = opened.getData();
        assertEquals(BackendServer.get().getBaseUrl(), page.getScheme() + "://" + page.getAuthority());
        assertTrue(page.toString(), page.getPath().startsWith("/play/"));
    }
}
