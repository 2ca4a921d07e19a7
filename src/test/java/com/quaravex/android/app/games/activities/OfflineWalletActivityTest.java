/*
 * Robolectric tests of the offline wallet screen. Each test registers MyContentProvider, writes
 * wallet rows through the application's content resolver and sets a session with StoredShopConfig.
 * It then builds OfflineWalletActivity and polls its RecyclerView with awaitRows until rows are
 * bound. The first test checks the order of the shown rows, that clicking an installed package's
 * row starts an activity in that package, and that clicking the other row starts nothing and shows
 * a dialog. The second test checks that the empty view is shown with no rows and hidden once a row
 * is inserted while the screen is open.
 */
package com.quaravex.android.app.games.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.quaravex.android.app.games.AppHost;
import com.quaravex.android.app.games.database.contentprovider.MyContentProvider;
import com.quaravex.android.app.games.database.wallet.ItemState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import dz.ooredoo.android.app.store.R;

/**
 * Offline, the wallet lists the games stored on the device; only an installed game opens, any
 * other action is reported as not available.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineWalletActivityTest {

    /**
     * Builds one wallet row with the provider's column names. Only the id, name, package, state
     * and purchase date vary, and articleId is derived as 1000 plus the id, so row 1 gets
     * articleId 1001.
     */
    private static ContentValues row(long id, String name, String packageName, ItemState state, long purchaseDate) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("walletItemType", "GAME");
        values.put("articleId", 1000 + id);
        values.put("name", name);
        values.put("publisher", "Studio");
        values.put("thumbnailUrl", "");
        values.put("purchaseDate", purchaseDate);
        values.put("purchaseBusinessModelCategory", "FREE");
        values.put("remainingLicenses", -1);
        values.put("isAvailable", 1);
        values.put("isAvailableForDevice", 1);
        values.put("packageName", packageName);
        values.put("isOnlineDelivery", 0);
        values.put("state", state.name());
        return values;
    }

    /**
     * Polls up to 100 rounds, each sleeping 20 ms and then draining the main looper, so it waits
     * about two seconds at most. It returns the list even when the count was never reached, so
     * callers must assert on the result themselves.
     */
    private static RecyclerView awaitRows(OfflineWalletActivity activity, int count) throws InterruptedException {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        // Both counts must reach the target, because the adapter can report items before they are
        // laid out as children, and the view holders read later need bound children.
        for (int i = 0; i < 100 && (list.getAdapter().getItemCount() < count || list.getChildCount() < count); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    @Test
    public void listsStoredGamesAndOpensOnlyTheInstalledOne() throws Exception {
        // Registered before the inserts so that they reach MyContentProvider.
        Robolectric.setupContentProvider(MyContentProvider.class, MyContentProvider.AUTHORITY);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MyContentProvider.WALLET_CONTENT_URI,
                row(1, "Puzzle", "com.example.puzzle", ItemState.DONE, 2));
        RuntimeEnvironment.getApplication().getContentResolver().insert(MyContentProvider.WALLET_CONTENT_URI,
                row(2, "Racer", "com.example.racer", ItemState.DONE, 1));
        // Only the puzzle package gets a launcher entry; the racer package stays uninstalled.
        AppHost.installWithLauncher("com.example.puzzle");
        // Set before the activity is built, so a session is already present when it is created.
        StoredShopConfig.store();

        OfflineWalletActivity activity = Robolectric.buildActivity(OfflineWalletActivity.class,
                OfflineWalletActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        RecyclerView list = awaitRows(activity, 2);

        // Puzzle has purchase date 2 and Racer has date 1, so expecting Puzzle at position 0
        // relies on later purchase dates being listed first.
        RecyclerView.ViewHolder installed = list.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder notInstalled = list.findViewHolderForAdapterPosition(1);
        assertEquals("Puzzle", ((TextView) installed.itemView.findViewById(R.id.gameName)).getText().toString());
        assertEquals("Racer", ((TextView) notInstalled.itemView.findViewById(R.id.gameName)).getText().toString());

        installed.itemView.performClick();
        // getNextStartedActivity consumes the recorded start, so the null check after the second
        // click sees only what that click started.
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.puzzle", launched.getComponent().getPackageName());

        notInstalled.itemView.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The second click shows a dialog instead of starting anything.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theEmptyMessageGoesOnceAGameIsStored() throws Exception {
        Robolectric.setupContentProvider(MyContentProvider.class, MyContentProvider.AUTHORITY);
        StoredShopConfig.store();
        OfflineWalletActivity activity = Robolectric.buildActivity(OfflineWalletActivity.class,
                OfflineWalletActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        // The wallet is empty here, so the count of 1 is never reached and the call just idles the
        // looper for its full budget before the empty view is checked.
        awaitRows(activity, 1);
        assertTrue(activity.findViewById(android.R.id.empty).isShown());

        // Inserted while the activity is running, so the hidden empty view afterwards shows that
        // the list follows changes in the provider.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MyContentProvider.WALLET_CONTENT_URI,
                row(1, "Puzzle", "com.example.puzzle", ItemState.NEW, 1));
        awaitRows(activity, 1);
        assertFalse(activity.findViewById(android.R.id.empty).isShown());
    }
}
