/*
 * Seeds the wallet content provider with one game in the UPDATE state and binds a freshly created
 * download service so the activity's binding reaches it. It then stores a shop configuration and
 * starts the wallet activity from its update-all intent. The test polls that row's state through
 * the resolver, idling the main looper between reads, until it turns IN_PROGRESS or about two
 * seconds pass.
 */
package com.quaravex.android.app.games.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.quaravex.android.app.games.database.contentprovider.MyContentProvider;
import com.quaravex.android.app.games.database.wallet.ItemState;
import com.quaravex.android.app.games.services.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * "Update all" from the game-updates notification queues every game waiting for an update.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletActivityTest {

    /**
     * Reads the state column of the wallet row with this _id through the content resolver and
     * returns the enum name as stored; the row must exist.
     */
    private static String state(long id) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(MyContentProvider.WALLET_CONTENT_URI,
                new String[] { "state" }, "_id = ?", new String[] { String.valueOf(id) }, null);
        cursor.moveToFirst();
        String state = cursor.getString(0);
        cursor.close();
        return state;
    }

    @Test
    public void updateAllQueuesTheGamesWaitingForAnUpdate() throws Exception {
        // The provider is registered first so the resolver's insert and the later state queries
        // reach it.
        Robolectric.setupContentProvider(MyContentProvider.class, MyContentProvider.AUTHORITY);
        ContentValues values = new ContentValues();
        values.put("_id", 1L);
        values.put("articleId", 1001L);
        values.put("name", "Puzzle");
        values.put("thumbnailUrl", "");
        values.put("purchaseDate", 1L);
        values.put("isAvailable", 1);
        values.put("isAvailableForDevice", 1);
        // UPDATE is the state the update-all intent acts on; it is the only column the test reads
        // back.
        values.put("state", ItemState.UPDATE.name());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MyContentProvider.WALLET_CONTENT_URI, values);
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // Robolectric hands this binder to any bindService call for DownloadService, so the
        // activity talks to the service built above.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.onBind(new Intent()));
        StoredShopConfig.store();

        Robolectric.buildActivity(WalletActivity.class, WalletActivity.createUpdateAllIntent(RuntimeEnvironment.getApplication())).setup();
        // Up to 100 rounds of 20 ms plus a looper idle, about two seconds, stopping early on
        // IN_PROGRESS; the sleep lets background work run and the idle runs what it posted to the
        // main thread.
        for (int i = 0; i < 100 && !ItemState.IN_PROGRESS.name().equals(state(1)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(ItemState.IN_PROGRESS.name(), state(1));
    }
}
