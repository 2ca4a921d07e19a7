package com.quaravex.android.app.games.database.contentprovider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.quaravex.android.app.games.database.WalletDatabaseHelper;

import java.util.ArrayList;

/**
 * The wallet table of WalletDatabaseHelper as a content provider. Every write notifies the
 * observers of the wallet URI: the wallet cache and the download queue move only through them.
 * A sort order may carry a limit ("_id ASC LIMIT 1").
 */
public class MyContentProvider extends ContentProvider {

    public static final String AUTHORITY = "dz.ooredoo.android.app.store.database.contentprovider";

    public static final Uri WALLET_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/wallet");

    private static final String TABLE = "Wallet";

    private WalletDatabaseHelper databaseHelper;

    @Override
    public boolean onCreate() {
        databaseHelper = new WalletDatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".wallet";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = databaseHelper.getReadableDatabase().query(TABLE, projection, selection,
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), WALLET_CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = databaseHelper.getWritableDatabase().insert(TABLE, null, values);
        if (rowId == -1) {
            return null;
        }
        notifyChange();
        return ContentUris.withAppendedId(WALLET_CONTENT_URI, rowId);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                if (db.insert(TABLE, null, value) != -1) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = databaseHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        notifyChange();
        return count;
    }

    /**
     * A null selection deletes every row.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = databaseHelper.getWritableDatabase().delete(TABLE, selection != null ? selection : "1",
                selectionArgs);
        notifyChange();
        return count;
    }

    /**
     * The operations run in one transaction: all of them or none. Observers hear of the batch
     * once, after it is saved.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentProviderResult[] results;
        db.beginTransaction();
        try {
            results = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange();
        return results;
    }

    /** Tells the observers, unless the write is part of a batch that is not saved yet. */
    private void notifyChange() {
        if (!databaseHelper.getWritableDatabase().inTransaction()) {
            getContext().getContentResolver().notifyChange(WALLET_CONTENT_URI, null);
        }
    }
}
