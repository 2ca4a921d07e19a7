/*
 * Registers the wallet provider and an observer on the wallet URI, descendants included, that
 * counts change callbacks on the main looper. The test then does an insert, a bulk insert, an
 * update, a batch update, a limited query and a delete, reading the counter after each write.
 * changesSoFar idles the main looper first, since notifications arrive as posted messages. The
 * expected counts show that a bulk insert of two rows notifies once and that a null-selection
 * delete removes all three rows with a single notification.
 */
package com.quaravex.android.app.games.database.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.quaravex.android.app.games.database.wallet.ItemState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The wallet provider: each kind of write tells the observers of the wallet URI (the wallet cache
 * and the download queue move only through them).
 */
@RunWith(RobolectricTestRunner.class)
public class MyContentProviderTest {

    private ContentResolver resolver;
    /**
     * Number of onChange calls so far; read it through changesSoFar so pending callbacks are run
     * first.
     */
    private int changes;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MyContentProvider.class, MyContentProvider.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // With notifyForDescendants true, changes on URIs below the wallet URI count too.
        resolver.registerContentObserver(MyContentProvider.WALLET_CONTENT_URI, true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        changes++;
                    }
                });
    }

    /**
     * Builds a complete wallet row; articleId is 1000 plus the id, so id 2 gives 1002.
     */
    private static ContentValues row(long id, ItemState state) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("articleId", 1000 + id);
        values.put("name", "Game " + id);
        values.put("thumbnailUrl", "http://127.0.0.1/t.png");
        values.put("purchaseDate", 1L);
        values.put("isAvailable", 1);
        values.put("isAvailableForDevice", 1);
        values.put("state", state.name());
        return values;
    }

    private int changesSoFar() {
        shadowOf(Looper.getMainLooper()).idle();
        return changes;
    }

    @Test
    public void everyWriteNotifiesTheWalletObservers() throws Exception {
        resolver.insert(MyContentProvider.WALLET_CONTENT_URI, row(1, ItemState.NEW));
        assertEquals(1, changesSoFar());

        resolver.bulkInsert(MyContentProvider.WALLET_CONTENT_URI,
                new ContentValues[]{row(2, ItemState.IN_PROGRESS), row(3, ItemState.IN_PROGRESS)});
        // The bulk insert of two rows moves the count from 1 to 2: a single notification for the
        // whole call.
        assertEquals(2, changesSoFar());

        ContentValues paused = new ContentValues();
        paused.put("state", ItemState.PAUSED.name());
        // update returns the affected row count; only row 2 matches the selection.
        assertEquals(1, resolver.update(MyContentProvider.WALLET_CONTENT_URI, paused, "_id = ?", new String[]{"2"}));
        assertEquals(3, changesSoFar());

        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newUpdate(MyContentProvider.WALLET_CONTENT_URI)
                .withValue("remainingLicenses", 4).withSelection("_id = ?", new String[]{"1"}).build());
        resolver.applyBatch(MyContentProvider.AUTHORITY, batch);
        // Only "more than 3" is required, so the batch may notify once or per operation;
        // beforeDelete captures the real count.
        assertTrue(changesSoFar() > 3);
        int beforeDelete = changesSoFar();

        // The download queue takes the first IN_PROGRESS row with a limit in the sort order.
        Cursor next = resolver.query(MyContentProvider.WALLET_CONTENT_URI, new String[]{"_id"},
                "state = ?", new String[]{ItemState.IN_PROGRESS.name()}, "_id ASC LIMIT 1");
        // Rows 2 and 3 were inserted IN_PROGRESS and row 2 is now PAUSED, so only row 3 matches;
        // the LIMIT in the sort order still lets the query run.
        assertEquals(1, next.getCount());
        next.moveToFirst();
        assertEquals(3, next.getLong(0));
        next.close();

        // A null selection empties the wallet.
        assertEquals(3, resolver.delete(MyContentProvider.WALLET_CONTENT_URI, null, null));
        // Deleting three rows adds exactly one notification.
        assertEquals(beforeDelete + 1, changesSoFar());
    }
}
