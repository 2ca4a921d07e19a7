/*
 * Runs the game-update check as a sync adapter. It collects the installed packages whose installer
 * name equals a fixed package name and sends their package names and version codes to the service
 * returned by getOeService. The returned wallet items are merged into the local wallet content
 * provider. onPerformSync drives these steps in order and stops early when no user is logged in or
 * the server call fails. applyGameUpdates reads each item's stored state, collects insert and
 * conditional update operations, and applies them in one batch; its count feeds a single
 * notification with id 3, which the debug notifications also use.
 */
package com.quaravex.android.app.games.updates;

import android.accounts.Account;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.quaravex.android.app.games.activities.WalletActivity;
import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.database.contentprovider.MyContentProvider;
import com.quaravex.android.app.games.database.wallet.ItemState;
import com.quaravex.android.app.games.database.wallet.WalletItem;
import com.quaravex.android.logging.Logger;
import com.quaravex.android.store.api.model.billing.BinaryDetails;
import com.quaravex.android.wallet.model.AppInfo;
import com.quaravex.android.api.UserException;

import dz.ooredoo.android.app.store.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Handles the server games-update request.
 *  - Updates the {@link WalletItem}s list and notifies the user about the available updates.
 */
class GameUpdatesSyncAdapter extends AbstractThreadedSyncAdapter {

    GameUpdatesSyncAdapter(final Context context,
                           final boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(
            final Account account,
            final Bundle extras,
            final String authority,
            final ContentProviderClient provider,
            final SyncResult result) {

        // Without a logged-in user the check stops before any server call, leaving the wallet and
        // the update notification unchanged.
        if (!MyApplication.getInstance().isLoggedIn()) {
            // user lost in between
            Logger.debug("Skipped game update check, no user.");
            showDebugNotification("Skipped game update check, no user.");
            return;
        }

        // get game update entities from the server
        com.quaravex.android.wallet.model.WalletItem[] gameUpdates = fetchGameUpdates(getStorePackages(), result);
        // A null result means the request threw, and fetchGameUpdates has already recorded the
        // error in result where needed. The update notification is not refreshed here, but the
        // debug notification, if enabled, replaces it because both use id 3.
        if (gameUpdates == null) {
            showDebugNotification("Failed to get game updates from OE.");
            return;
        }

        Logger.info("Got %1$d game updates.", gameUpdates.length);

        // update local wallet and get the update count
        int gameUpdateCount = applyGameUpdates(gameUpdates, result);
        // Called even for a count of zero so that an existing update notification can be
        // cancelled.
        showUpdateNotification(gameUpdateCount);
    }

    /**
     * Get the packages installed on the device that were installed from the app store.
     */
    private List<PackageInfo> getStorePackages() {

        // Flags 0 asks only for basic package data; versionCode is still filled in, which
        // fetchGameUpdates sends to the server.
        PackageManager pm = getContext().getPackageManager();
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        List<PackageInfo> result = new ArrayList<>();

        for (PackageInfo packageInfo : packageInfos) {

            String installerPackageName = pm.getInstallerPackageName(packageInfo.packageName);
            // A null installer name, as for packages with no recorded installer, excludes the
            // package.
            boolean installedByMe = installerPackageName != null &&
                                    installerPackageName.equals("dz.ooredoo.android.app.store");

            if (!installedByMe) {
                continue;
            }

            result.add(packageInfo);
        }

        return result;
    }

    /**
     * Builds one AppInfo per package, in the same order, and returns the server's wallet items, or
     * null when the call throws anything. A UserException leaves result untouched, while every
     * other throwable is counted as one IO exception.
     */
    private com.quaravex.android.wallet.model.WalletItem[] fetchGameUpdates(List<PackageInfo> packageInfos, SyncResult result) {

        // create app info subjects
        AppInfo[] subjects = new AppInfo[packageInfos.size()];
        for (int i = 0; i < packageInfos.size(); i++) {
            PackageInfo packageInfo = packageInfos.get(i);
            AppInfo appInfo = new AppInfo();
            appInfo.setAppId(packageInfo.packageName);
            appInfo.setVersionCode(packageInfo.versionCode);
            subjects[i] = appInfo;
        }

        // mock all as updates
        if (MyApplication.getInstance().getSettings().isMockVersionCodeZero()) {
            // With the mock setting on, every version code becomes 0, so each app is sent to the
            // server as if it were at version 0.
            for (AppInfo subject : subjects) {
                subject.setVersionCode(0);
            }
        }

        // request game updates from the server
        com.quaravex.android.wallet.model.WalletItem[] gameUpdates = null;
        try {
            boolean includeNonAvailable = getContext().getResources().getBoolean(R.bool.walletItem_isAvailable_available);
            gameUpdates = MyApplication.getInstance().getOeService().getGameUpdateInfo(subjects, includeNonAvailable);

        } catch (Throwable ex) {

            final boolean isPermanentUserLoss = ex instanceof UserException;
            Logger.debug(ex, "Failed to get game updates, isPermanentUserLoss = %1$s", isPermanentUserLoss);

            if (!isPermanentUserLoss) {
                // numIoExceptions above zero marks the sync result as a soft error, which the sync
                // framework may retry. A UserException is not counted here, so it does not mark a
                // soft error.
                result.stats.numIoExceptions = 1;
            }

            return null;
        }

        return gameUpdates;
    }

    /**
     * Returns the number of games that end up in UPDATE state: rows actually inserted or updated
     * by the batch, plus items that were already UPDATE. Example: five server items where one
     * lookup fails, one is new, one is DONE, one is already UPDATE and one is in another state
     * give one insert, one update, one already-update and one not-applicable. The method then
     * returns 3 if the batch succeeds, and 1 if the batch throws.
     */
    private int applyGameUpdates(com.quaravex.android.wallet.model.WalletItem[] gameUpdates, SyncResult result) {

        ContentResolver contentResolver = getContext().getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        int presenceQueryFailedCount = 0;
        int totalInserts = 0;
        int totalUpdates = 0;
        int totalAlreadyUpdate = 0;
        int totalNotApplicable = 0;

        for (com.quaravex.android.wallet.model.WalletItem gameUpdate : gameUpdates) {

            // check if the item is present in the database and get it's current state
            PresenceState presenceState = queryLocalState(contentResolver, gameUpdate);
            // Lookups run one by one, outside the batch. A null state comes from a null cursor;
            // the item is skipped and only counted for the log.
            if (presenceState == null) {

                Logger.warn("Failed to check if %1$d is in database and in NEW state.", gameUpdate.getItemId());

                presenceQueryFailedCount++;
                continue;
            }

            // check the state and build the update operation if needed
            ContentProviderOperation cpo = null;
            // Present items move to UPDATE only from DONE, or from NEW while the package is still
            // installed. Items already in UPDATE are counted but not written, and any other state
            // is left alone.
            if (presenceState.isPresent()) {

                ItemState localState = presenceState.getState();

                if (localState == ItemState.DONE) {

                    // the state needs to be updated
                    cpo = buildUpdateOperation(gameUpdate, presenceState);

                    totalUpdates++;

                } else if (localState == ItemState.NEW) {

                    // need to check if the item is still installed

                    BinaryDetails binaryDetails = gameUpdate.getBinaryDetails();
                    // Without binary details there is no package name to look up, so the item
                    // stays NEW and counts as not applicable.
                    if (binaryDetails == null) {

                        // no binary details to check installation

                        Logger.warn(
                                "Cannot check whether game update " +
                                "%1$d with local wallet state %2$s " +
                                "is installed because binary details are missing.",
                                gameUpdate.getItemId(),
                                localState);

                        totalNotApplicable++;
                    } else {

                        // check the package installation
                        boolean isPackageInstalled = false;
                        PackageManager packageManager =
                                getContext().getPackageManager();
                        try {
                            // getPackageInfo throws NameNotFoundException for a package that is
                            // not installed, so reaching the next line proves it is present.
                            packageManager.getPackageInfo(binaryDetails.getPackageName(), 0);
                            isPackageInstalled = true;
                        } catch (PackageManager.NameNotFoundException ex) {
                            Logger.warn("Game update %1$d was uninstalled during game update check, skip marking as update.", gameUpdate.getItemId());
                        }

                        if (isPackageInstalled) {
                            // transform NEW to UPDATE
                            cpo = buildUpdateOperation(gameUpdate, presenceState);

                            totalUpdates++;
                        } else {
                            totalNotApplicable++;
                        }
                    }
                } else if (localState == ItemState.UPDATE) {

                    // it was already updated

                    totalAlreadyUpdate++;
                } else {

                    // not applicable

                    totalNotApplicable++;
                }
            } else {

                // new game update
                // insert into the db
                cpo = ContentProviderOperation.newInsert(MyContentProvider.WALLET_CONTENT_URI)
                        .withValues(WalletItem.toContentValues(gameUpdate, ItemState.UPDATE))
                        .build();

                // The insert stores the whole server item as content values with state UPDATE,
                // without checking whether its package is installed.
                totalInserts++;
            }

            // Only inserts and updates produce operations; failed lookups, already-updated items
            // and not-applicable items add nothing to the batch.
            if (cpo != null) {
                operations.add(cpo);
            }
        }

        Logger.debug("Games updates before wallet update: %1$d total, %2$d presence query failed, %3$d inserts, %4$d updates, %5$d already as update, %6$d not applicable.",
                gameUpdates.length, presenceQueryFailedCount, totalInserts, totalUpdates, totalAlreadyUpdate, totalNotApplicable);

        // update database with the items to be updates and refresh the item count
        int resultInserts = 0;
        int resultUpdates = 0;
        try {

            // Applies all operations in one call on the provider authority. If it throws, both
            // result counters stay 0 and result.databaseError is set instead of the stats.
            ContentProviderResult[] cpResults = contentResolver.applyBatch(
                    "dz.ooredoo.android.app.store.database.contentprovider",
                    operations);

            // log the changes
            for (ContentProviderResult cpResult : cpResults) {
                // Insert results carry the new row's URI, while update results carry only the
                // affected row count. An update whose row changed state since the lookup matches
                // nothing and adds 0.
                if (cpResult.uri != null) { // insert
                    resultInserts += 1;
                } else {
                    resultUpdates += cpResult.count;
                }
            }

            // notify the sync result
            result.stats.numInserts = resultInserts;
            result.stats.numUpdates = resultUpdates;

        } catch (OperationApplicationException ex) {

            result.databaseError = true;
            Logger.debug(
                    ex,
                    "Failed to update local wallet with game updates " +
                    "due to failed ContentProviderOperation constraints.");

        } catch (RemoteException ex) {

            result.databaseError = true;
            Logger.debug(
                    ex,
                    "Failed to update local wallet with game updates, remoting problem.");
        }

        Logger.debug("Games updates after wallet update: %1$d total, %2$d presence query failed, %3$d/%4$d inserts, %5$d/%6$d updates, %7$d already as update, %8$d not applicable.",
                gameUpdates.length, presenceQueryFailedCount, resultInserts, totalInserts, resultUpdates, totalUpdates, totalAlreadyUpdate, totalNotApplicable);

        // Items already in UPDATE are added so the notification counts every returned item that
        // ends in UPDATE, not only those written in this run.
        int applicationUpdates = (resultInserts + resultUpdates + totalAlreadyUpdate);

        return applicationUpdates;
    }

    /**
     * Queries whether the item is present in the database and
     * if so what its local state is.
     */
    private PresenceState queryLocalState(ContentResolver contentResolver, com.quaravex.android.wallet.model.WalletItem gameUpdate) {

        // Stays null only when the resolver returns no cursor, which the caller treats as a failed
        // lookup.
        PresenceState state = null;

        Cursor cursor = contentResolver.query(
                MyContentProvider.WALLET_CONTENT_URI,
                new String[]{"_id", "state"},
                String.format(Locale.US, "%1$s = ?", "_id"),
                new String[]{String.valueOf(gameUpdate.getItemId())},
                null);

        if (cursor != null) {
            try {

            if (cursor.moveToFirst()) {
                // Enum.valueOf throws IllegalArgumentException for a stored string that is not an
                // ItemState name. The exception is not caught here, and the cursor is closed first.
                ItemState localItemState = ItemState.valueOf(
                        cursor.getString(cursor.getColumnIndex("state")));
                state = new PresenceState(true, localItemState);
            } else {
                // No row for the id means the item is new; its state is null and is never read by
                // the caller.
                state = new PresenceState(false, null);
            }

            } finally {
                cursor.close();
            }
        }

        return state;
    }

    /**
     * The selection matches both the id and the state read earlier. If the row changed in between,
     * the update matches no row and its count of 0 keeps it out of the totals. withYieldAllowed
     * lets the batch yield at this operation.
     */
    private ContentProviderOperation buildUpdateOperation(com.quaravex.android.wallet.model.WalletItem gameUpdate, PresenceState presenceState) {

        return ContentProviderOperation.newUpdate(MyContentProvider.WALLET_CONTENT_URI)
                .withValue("state", ItemState.UPDATE.toString())
                .withSelection(
                        String.format(Locale.US, "%1$s = ? AND %2$s = ?",
                                "_id", "state"),
                        new String[]{
                                String.valueOf(gameUpdate.getItemId()),
                                String.valueOf(presenceState.getState())
                        })
                .withYieldAllowed(true)
                .build();
    }

    /**
     * Shows or updates the updates count notification.
     */
    private void showUpdateNotification(int gameUpdateCount) {

        final NotificationManager notificationManager = (NotificationManager)
                getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // With debug notifications on, a zero count still shows a notification marked DEBUG
        // instead of cancelling it.
        if (gameUpdateCount <= 0 && !MyApplication.getInstance().getSettings().isDebugNotificationsEnabled()) {

            notificationManager.cancel(3);

        } else {

            // Request codes 1 and 2 keep the content PendingIntent and the action PendingIntent
            // apart. FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with
            // the same code.
            PendingIntent openWalletPendingIntent = PendingIntent.getActivity(
                    getContext(),
                    1,
                    WalletActivity.createIntent(getContext(), false),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // The count is passed twice: once to pick the plural form and once as the format
            // argument.
            String text = getContext().getResources().getQuantityString(
                    R.plurals.push_gameUpdatesNotification_content_format,
                    gameUpdateCount, gameUpdateCount);
            if (gameUpdateCount == 0) {
                text = "DEBUG: " + text;
            }

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(getContext())
                            .setSmallIcon(R.drawable.notification_small_icon)
                            .setColor(android.support.v4.content.ContextCompat.getColor(
                                    getContext(),
                                    R.color.notification_color))
                            .setContentTitle(getContext().getString(R.string.push_notificationTitle))
                            .setContentText(text)
                            .setContentIntent(openWalletPendingIntent)
                            .setAutoCancel(true);

            // add "Update all" action
            if (getContext().getResources().getBoolean(R.bool.gameUpdates_updateAll_enabled)) {
                PendingIntent updatePendingIntent = PendingIntent.getActivity(
                        getContext(),
                        2,
                        WalletActivity.createUpdateAllIntent(getContext()),
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
                builder.addAction(
                        R.drawable.notification_action_update_all,
                        getContext().getString(R.string.push_gameUpdatesNotification_action_updateAll),
                        updatePendingIntent);
            }

            // create and show the notification
            notificationManager.notify(3, builder.build());
        }
    }

    /**
     * Shows a debug notification.
     */
    private void showDebugNotification(String text) {

        // Does nothing unless debug notifications are enabled. When shown, it reuses id 3 and so
        // replaces any game-updates notification.
        if (MyApplication.getInstance().getSettings().isDebugNotificationsEnabled()) {

            final NotificationManager notificationManager = (NotificationManager)
                    getContext().getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(getContext())
                            .setSmallIcon(R.drawable.notification_small_icon)
                            .setColor(android.support.v4.content.ContextCompat.getColor(
                                    getContext(),
                                    R.color.notification_color))
                            .setContentTitle(getContext().getString(R.string.push_notificationTitle))
                            .setContentText("DEBUG: " + text);

            notificationManager.notify(3, builder.build());
        }
    }

    /**
     * Result of one wallet lookup: present with the stored state, or absent with a null state.
     */
    private class PresenceState {

        private boolean present;
        private ItemState state;

        public boolean isPresent() {
            return present;
        }

        public ItemState getState() {
            return state;
        }

        PresenceState(boolean present, ItemState state) {
            this.present = present;
            this.state = state;
        }
    }
}
