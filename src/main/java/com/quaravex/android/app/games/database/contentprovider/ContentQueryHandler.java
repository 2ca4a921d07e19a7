/*
 * All instances share one static worker thread, so calls from every instance run one at a time in
 * the order they were posted. Each start method posts a job that calls the resolver there, then
 * posts the outcome to resultHandler, whose looper is fixed when the instance is made. The
 * listener is read only when a result is delivered, so setting or clearing it later still applies
 * to calls already started.
 */
package com.quaravex.android.app.games.database.contentprovider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.quaravex.android.app.games.database.contentprovider.changes.ContentChangeInfo;
import com.quaravex.android.logging.Logger;

import java.util.ArrayList;

/**
 * Runs content resolver calls on one background thread, as AsyncQueryHandler does, and hands each
 * result to the listener on the thread that created the handler. Besides query, update and delete
 * it runs batches of ContentProviderOperations. The token and cookie of a call come back with its
 * result.
 */
public class ContentQueryHandler {

    /**
     * Every method runs on the result thread; token and cookie are the values given to the start
     * call.
     */
    public interface ContentObserverListener {
        void onQueryComplete(int token, Object cookie, Cursor cursor);

        void onInsertComplete(int token, Object cookie, Uri uri);

        void onUpdateComplete(int token, Object cookie, int result);

        void onDeleteComplete(int token, Object cookie, int result);

        void onBulkInsertComplete(int token, Object cookie, int result);

        void onBatchComplete(int token, Object cookie, ContentChangeInfo changeInfo);
    }

    /**
     * Created by the first constructor and replaced only when its thread has died; guarded by the
     * class lock.
     */
    private static Handler workerHandler;

    private final ContentResolver resolver;
    private final Handler resultHandler;
    /**
     * Null means results are dropped; a query's cursor is then closed on delivery.
     */
    private ContentObserverListener listener;

    public ContentQueryHandler(ContentResolver resolver) {
        this.resolver = resolver;
        // myLooper is null on a thread without a looper, such as a plain worker thread; results
        // then go to the main thread.
        Looper looper = Looper.myLooper();
        this.resultHandler = new Handler(looper != null ? looper : Looper.getMainLooper());

        // The class lock keeps two constructors from starting two threads.
        synchronized (ContentQueryHandler.class) {
            if (workerHandler == null || !workerHandler.getLooper().getThread().isAlive()) {
                HandlerThread thread = new HandlerThread("ContentQueryHandler");
                thread.start();
                workerHandler = new Handler(thread.getLooper());
            }
        }
    }

    public void setListener(ContentObserverListener listener) {
        this.listener = listener;
    }

    public void startQuery(final int token, final Object cookie, final Uri uri, final String[] projection,
                           final String selection, final String[] selectionArgs, final String orderBy) {
        // Returns at once; the query and getCount run on the worker thread.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                Cursor cursor;
                try {
                    cursor = resolver.query(uri, projection, selection, selectionArgs, orderBy);
                    if (cursor != null) {
                        // Fills the cursor window here, off the main thread.
                        cursor.getCount();
                    }
                } catch (Exception ex) {
                    Logger.warn(ex, "ContentQueryHandler: query of %1$s failed.", uri);
                    cursor = null;
                }
                final Cursor result = cursor;
                resultHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With a listener, the cursor is the listener's to close; without one
                        // nobody would close it, so it is closed here.
                        if (listener != null) {
                            listener.onQueryComplete(token, cookie, result);
                        } else if (result != null) {
                            result.close();
                        }
                    }
                });
            }
        });
    }

    public void startUpdate(final int token, final Object cookie, final Uri uri, final ContentValues values,
                            final String selection, final String[] selectionArgs) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; the row count goes to onUpdateComplete on the result
                // thread.
                final int result = resolver.update(uri, values, selection, selectionArgs);
                resultHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onUpdateComplete(token, cookie, result);
                        }
                    }
                });
            }
        });
    }

    public void startDelete(final int token, final Object cookie, final Uri uri, final String selection,
                            final String[] selectionArgs) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // The deleted row count, as the provider reports it.
                final int result = resolver.delete(uri, selection, selectionArgs);
                resultHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onDeleteComplete(token, cookie, result);
                        }
                    }
                });
            }
        });
    }

    /**
     * A failing batch does not throw: its exception comes back in the ContentChangeInfo.
     */
    public void startApplyBatch(final int token, final Object cookie, final String authority,
                                final ArrayList<ContentProviderOperation> operations) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // results stays null when applyBatch throws, so the ContentChangeInfo carries null
                // results with the exception, or the results with a null exception.
                ContentProviderResult[] results = null;
                Exception exception = null;
                try {
                    results = resolver.applyBatch(authority, operations);
                } catch (Exception ex) {
                    exception = ex;
                }
                final ContentChangeInfo changeInfo = new ContentChangeInfo(results, exception);
                resultHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // As with update and delete, a batch result with no listener is dropped.
                        if (listener != null) {
                            listener.onBatchComplete(token, cookie, changeInfo);
                        }
                    }
                });
            }
        });
    }
}
