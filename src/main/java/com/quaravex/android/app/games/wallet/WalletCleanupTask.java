package com.quaravex.android.app.games.wallet;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.quaravex.android.app.games.database.contentprovider.MyContentProvider;
import com.quaravex.android.app.games.database.wallet.ItemState;
import com.quaravex.android.app.games.utils.install.PackageUtils;
import com.quaravex.android.logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Reconciles the state of the wallet items with the apps installed on the device and removes the
 * leftover APK files of wallet items afterwards.
 * 
 */
public class WalletCleanupTask extends AsyncTask<WalletCleanupTask.CleanupListener, Void, WalletCleanupTask.CleanupListener> {
    private Context context;

    /**
     * Notified once the clean-up has finished.
     * 
     */
    public interface CleanupListener {
        void onCleanupFinished();
    }

    @Override
    protected CleanupListener doInBackground(CleanupListener... cleanupListener) {
        // At least one listener must be passed to execute; the first one is returned and notified.
        return runCleanup(cleanupListener);
    }

    @Override
    protected void onPostExecute(CleanupListener cleanupListener) {
        notifyListener(cleanupListener);
    }

    /**
     * Sets the context used for the clean-up.
     * 
     * @param context
     *            the context to use from here on for accessing the installed packages and the wallet
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Runs the clean-up of the wallet items, if a context is set.
     * 
     * @param cleanupListener
     *            the listener to receive the notification once cleanup is finished
     * @return the first listener that was passed in
     */
    protected CleanupListener runCleanup(CleanupListener... cleanupListener) {
        if (context != null) {
            // update states based on the existence of the apps locally first
            reconcileStates(context);

            // get rid of the leftover APK files afterwards
            removeLeftoverApks(context);
        }
        return cleanupListener[0];
    }

    protected void notifyListener(CleanupListener cleanupListener) {
        super.onPostExecute(cleanupListener);
        // Runs on the UI thread after doInBackground, with the listener that runCleanup returned.
        cleanupListener.onCleanupFinished();
    }

    private void reconcileStates(Context context) {
        ContentResolver cr = context.getContentResolver();

        // get all packages
        Set<String> packageNames = PackageUtils.getInstalledPackageNames(context);
        if (packageNames == null) {
            return;
        }

        // get all wallet entries that are done or have a package name
        Cursor doneItems = queryDoneItems(cr);
        try {

        Logger.debug("Cleaning up state of %1$d wallet items based on %2$s installed apps...", doneItems.getCount(), packageNames.size());
        while (doneItems.moveToNext()) {
            long id = doneItems.getLong(doneItems.getColumnIndex("_id"));
            // A stored state that is not a ItemState name makes valueOf throw, which ends
            // the clean-up.
            ItemState oldState = ItemState.valueOf(doneItems.getString(doneItems
                    .getColumnIndex("state")));
            ItemState newState = resolveState(packageNames, doneItems.getString(doneItems
                    .getColumnIndex("packageName")), oldState);

            if (oldState == newState) {
                Logger.debug("The wallet item %1$d is left in %2$s.", id, oldState);
            } else {
                updateState(cr, id, newState);
            }
        }
        } finally {
            doneItems.close();
        }
    }

    private Cursor queryDoneItems(ContentResolver cr) {
        // Selects DONE items plus any item with a package name. An item with no package name that
        // is not DONE is never reconciled.
        return cr.query(
                MyContentProvider.WALLET_CONTENT_URI,
                new String[] { "_id", "state",
                        "packageName" },
                String.format(Locale.US, "%1$s = ? OR %2$s IS NOT NULL", "state",
                        "packageName"), new String[] { ItemState.DONE.toString() }, null);
    }

    // Returns the state a wallet item should be in, given whether its package is installed.
    private ItemState resolveState(Set<String> packageNames, String packageName,
            ItemState oldState) {
        ItemState newState;
        // Installed: NEW becomes DONE, IN_PROGRESS becomes PAUSED, and the rest are kept. Not
        // installed: PAUSED and FAILED are kept, IN_PROGRESS becomes PAUSED, and DONE, UPDATE and
        // NEW become NEW.
        if (packageNames.contains(packageName)) {
            switch (oldState) {
            case NEW:
                newState = ItemState.DONE;
                break;
            case PAUSED:
            case FAILED:
            case UPDATE:
            case DONE:
                newState = oldState;
                break;
            case IN_PROGRESS:
                newState = ItemState.PAUSED;
                break;
            default:
                // Reached only by a state not listed above. The not-installed branch maps such a
                // state to NEW instead.
                throw new IllegalArgumentException(String.format(Locale.US,
                        "Invalid ItemState %1$s.", oldState));
            }
        } else {
            switch (oldState) {
            case PAUSED:
                newState = oldState;
                break;
            case FAILED:
                newState = oldState;
                break;
            case IN_PROGRESS:
                newState = ItemState.PAUSED;
                break;
            default:
                newState = ItemState.NEW;
                break;
            }
        }
        return newState;
    }

    private void updateState(ContentResolver cr, long walletEntyId,
            ItemState newState) {
        ContentValues cv = new ContentValues();
        cv.put("state", newState.toString());
        int count = cr.update(MyContentProvider.WALLET_CONTENT_URI, cv,
                String.format(Locale.US, "%1$s = ?", "_id"),
                new String[] { Long.toString(walletEntyId) });
        // Zero rows means the item no longer matched its id; this is only logged.
        if (count > 0) {
            Logger.debug("Cleaned up wallet item %1$d to %2$s.", walletEntyId, newState);
        } else {
            Logger.debug("Failed to cleanup wallet item %1$d to %2$s.", walletEntyId, newState);
        }
    }

    private void removeLeftoverApks(Context context) {
        ContentResolver cr = context.getContentResolver();

        // find all wallet entries that are no longer downloading and still reference a local file
        Cursor cleanableItems = queryLeftoverApkItems(cr);
        List<String> fixedItems = new ArrayList<String>();
        try {

        // remove the leftover APK files on disk and keep track of them in order to remove their
        // references in the wallet entry list
        Logger.debug("Remove leftover apk of %1$d wallet items...;", cleanableItems.getCount());
        while (cleanableItems.moveToNext()) {
            long id = cleanableItems.getLong(cleanableItems.getColumnIndex("_id"));
            String apkPath = cleanableItems.getString(cleanableItems
                    .getColumnIndex("localFileUri"));

            // The id is recorded before the delete, so the file reference is cleared even when
            // delete returns false or throws. For example, an already missing file is still
            // unreferenced.
            fixedItems.add(String.valueOf(id));

            try {
                File apk = new File(apkPath);
                boolean removed = apk.delete();
                Logger.debug("APK of wallet item %1$d at %2$s was removed %3$s during clean up.",
                        id, apkPath, removed);
            } catch (Throwable t) {
                Logger.error(
                        t,
                        "Unknown error happened when trying to delete APK of wallet item %1$d at %2$s during clean up.",
                        id, apkPath);
            }
        }
        } finally {
            cleanableItems.close();
        }

        // remove the local file references of the processed entries
        int itemsCleaned = clearLocalFileUris(cr, fixedItems);

        Logger.debug("Updated %1$d wallet items after removed leftover apk files.", itemsCleaned);
    }

    private Cursor queryLeftoverApkItems(ContentResolver cr) {
        // IN_PROGRESS and PAUSED items are not selected, so their files and references are kept.
        Cursor cursor = cr.query(
                MyContentProvider.WALLET_CONTENT_URI,
                new String[] { "_id",
                        "localFileUri" },
                String.format(Locale.US,
                        "(%1$s = ? OR %2$s = ? OR %3$s = ? OR %4$s = ?) AND %5$s IS NOT NULL",
                        "state", "state", "state",
                        "state", "localFileUri"),
                new String[] { ItemState.NEW.toString(),
                        ItemState.UPDATE.toString(), ItemState.DONE.toString(),
                        ItemState.FAILED.toString() }, null);
        return cursor;
    }

    private int clearLocalFileUris(ContentResolver cr, List<String> fixedItems) {
        int updatedItems = 0;
        // An empty list issues no update and returns 0.
        if (fixedItems != null && !fixedItems.isEmpty()) {
            ContentValues cv = new ContentValues();
            cv.put("localFileUri", (String) null);
            StringBuilder where = new StringBuilder();
            // One placeholder per id, joined with OR. For example, three ids give "_id = ? OR _id
            // = ? OR _id = ?".
            for (int i = 0; i < fixedItems.size(); i++) {
                if (i == fixedItems.size() - 1) {
                    where.append("_id = ?");
                } else {
                    where.append("_id = ? OR ");
                }
            }
            updatedItems = cr.update(MyContentProvider.WALLET_CONTENT_URI, cv, where.toString(),
                    fixedItems.toArray(new String[fixedItems.size()]));
        }
        return updatedItems;
    }
}
