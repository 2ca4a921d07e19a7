/*
 * Runs a one-item-at-a-time download and install pipeline for wallet rows in the content provider,
 * and keeps those rows in step with package install and removal broadcasts. Start and stop
 * commands only change a row's state. A content observer on the wallet URI calls
 * beginDownloadProcess, which claims the downloadInProgress flag under lock and picks the
 * lowest-id IN_PROGRESS row. That row becomes downloadRequest and moves through URL reuse or a
 * delivery request, a DownloadTask, a license decrement, a package-name lookup and an install
 * hand-off. Provider steps chain through ContentQueryHandler callbacks keyed by token, with a
 * cookie carrying context. finishWalletItem, onDownloadCancelled or onTaskCancelled clears the
 * flag so the next queued row can start.
 */
package com.quaravex.android.app.games.services;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.quaravex.android.app.games.activities.ErrorDialogActivity;
import com.quaravex.android.app.games.activities.WalletActivity;
import com.quaravex.android.app.games.communication.services.oe.DeliveryIntentService;
import com.quaravex.android.app.games.database.contentprovider.ContentQueryHandler;
import com.quaravex.android.app.games.database.contentprovider.MyContentProvider;
import com.quaravex.android.app.games.database.contentprovider.changes.ContentChangeInfo;
import com.quaravex.android.app.games.database.wallet.InstallKind;
import com.quaravex.android.app.games.database.wallet.ItemState;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.utils.install.PackageUtils;
import com.quaravex.android.app.games.wallet.DownloadResult;
import com.quaravex.android.app.games.wallet.DownloadStatus;
import com.quaravex.android.app.games.wallet.DownloadTask;
import com.quaravex.android.app.games.wallet.WalletItem;
import com.quaravex.android.cms.dto.DownloadInfo;
import com.quaravex.android.logging.Logger;

import dz.ooredoo.android.app.store.R;

import java.io.File;
import java.util.Locale;

public class DownloadService extends AbstractService {
    /**
     * Cookie for the start-download query, carrying the id and source text so onWalletItemQueried
     * can log and update the same row once the asynchronous query returns.
     */
    private static class WalletQuery {
        private long walletId;
        private String sourceInfo;
        WalletQuery(long walletId, String sourceInfo) {
            this.walletId = walletId;
            this.sourceInfo = sourceInfo;
        }
    }
    /**
     * Carries the downloaded file through the license query so installApk receives it when the
     * cursor arrives.
     */
    private static class LicenseQuery {
        File file;
        LicenseQuery(File localFilePath) {
            file = localFilePath;
        }
    }
    /**
     * Carries the downloaded file through the license-count update to onLicensesUpdated.
     */
    private static class LicenseUpdate {
        File file;
        LicenseUpdate(File localFile) {
            file = localFile;
        }
    }
    /**
     * Snapshot of the row, handed as cookie to the package-added update, so onPackageAddedUpdated
     * can track the outcome and delete the stored APK without querying again.
     */
    private static class PackageAddition {
        private long walletId;
        private ItemState state;
        private String packageName;
        private String localFilePath;
        private long articleId;
        private String name;
        private String publisher;
        PackageAddition(long walletId, ItemState itemState, String packageName, String localFilePath,
        long articleId, String name, String publisher) {
            this.walletId = walletId;
            state = itemState;
            this.packageName = packageName;
            this.localFilePath = localFilePath;
            this.articleId = articleId;
            this.name = name;
            this.publisher = publisher;
        }
    }
    /**
     * Same role as PackageAddition for the package-removed update; no file path is carried because
     * nothing is deleted on removal.
     */
    private static class PackageRemoval {
        private long walletId;
        private ItemState state;
        private String packageName;
        private long articleId;
        private String name;
        private String publisher;
        PackageRemoval(long walletId, ItemState itemState, String packageName,
        long articleId, String name, String publisher) {
            this.walletId = walletId;
            state = itemState;
            this.packageName = packageName;
            this.articleId = articleId;
            this.name = name;
            this.publisher = publisher;
        }
    }
    /*
    固定値
     */
    private static final int COMMAND_START = 1;
    private static final int COMMAND_STOP = 2;
    private static final int COMMAND_PACKAGE_ADDED = 3;
    private static final int COMMAND_PACKAGE_REMOVED = 4;
    /**
     * Key for the wallet row id, shared by the command intents and by the progress bundle sent to
     * bound clients.
     */
    private static final String EXTRA_WALLET_ID = "walletId";
    /**
     * Sent out to bound clients through sendMessage, whereas the other MSG_ values below are
     * handled on the way in by dispatchMessage.
     */
    private static final int MSG_PROGRESS_PERCENTAGE = 2;
    private static final int MSG_DOWNLOAD_STARTED = 5;
    private static final int MSG_RESET_RUNNING_UPDATES = 6;
    private static final int MSG_DOWNLOAD_STOPPED = 7;
    /**
     * Query tokens are dispatched by onQueryComplete and update tokens by onUpdateComplete, so a
     * number only has to be unique within its own kind; 2 is both QUERY_NEXT_WALLET_ITEM and the
     * stop update token without clashing. Tokens passed to startUpdate reach onUpdateComplete
     * whatever their prefix.
     */
    private static final int QUERY_WALLET_ITEM_FOR_START_DOWNLOAD = 1;
    private static final int QUERY_NEXT_WALLET_ITEM = 2;
    private static final int QUERY_WALLET_ITEM_REMOTE_URI = 5;
    private static final int QUERY_WALLET_ITEM_FOR_STOP_DOWNLOAD = 2;
    private static final int UPDATE_FOR_START_STOP_DOWNLOAD = 1;
    private static final int RESET_UPDATE_STATES = 4;
    private static final int MSG_INSTALL_DOWNLOADED_APK = 8;
    private static final int QUERY_FOR_DOWNLOAD_COMPLETED = 3;
    private static final int QUERY_WALLET_ITEM_FOR_LICENSES = 6;
    private static final int UPDATE_WALLET_ITEM_FOR_LICENSE_COUNT = 7;
    private static final int UPDATE_WALLET_ITEM_FOR_INSTALL_RESULT = 6;
    private static final int QUERY_WALLET_ITEM_FOR_INSTALL_CANCELLED = 7;
    private static final int QUERY_WALLET_ITEM_FOR_PACKAGE_ADDED = 3;
    private static final int QUERY_WALLET_ITEM_FOR_PACKAGE_REMOVED = 4;
    private static final int UPDATE_WALLET_ITEM_FOR_PACKAGE_ADDED = 8;
    private static final int UPDATE_WALLET_ITEM_FOR_PACKAGE_REMOVED = 9;
    private static final int UPDATE_WALLET_ITEM_FOR_UPDATING_STATE = 5;
    /**
     * One notification id serves every item, so each new item's notification replaces the previous
     * one.
     */
    private static final int NOTIFICATION_ID = 0;
    private final ContentQueryHandler.ContentObserverListener queryCallback =  new ContentQueryHandler.ContentObserverListener() {
        // Closes the cursor in finally even when a handler throws. A null cursor is skipped, so
        // the flow waiting on that token gets no continuation.
        @Override
        public void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (cursor != null) {
                try {
                    switch (token) {
                        case QUERY_WALLET_ITEM_FOR_START_DOWNLOAD:
                            onWalletItemQueried(cursor, cookie);
                            break;
                        case QUERY_NEXT_WALLET_ITEM:
                            onNextItemQueried(cursor);
                            break;
                        case QUERY_WALLET_ITEM_REMOTE_URI:
                            onRemoteUriChecked(cursor, cookie);
                            break;
                        case QUERY_WALLET_ITEM_FOR_LICENSES:
                            onLicensesQueried(cursor, (LicenseQuery)cookie);
                            break;
                        case QUERY_WALLET_ITEM_FOR_INSTALL_CANCELLED:
                            onInstallKindQueried(cursor, cookie);
                            break;
                        case QUERY_WALLET_ITEM_FOR_PACKAGE_ADDED:
                        case QUERY_WALLET_ITEM_FOR_PACKAGE_REMOVED:
                            onPackageQueried(token, cursor, cookie);
                            break;
                    }
                }
                finally {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        }

        @Override
        public void onBatchComplete(int token, Object cookie, ContentChangeInfo changeInfo) {
        }

        // Routes only the completed updates that continue a flow;
        // UPDATE_WALLET_ITEM_FOR_UPDATING_STATE, UPDATE_FOR_START_STOP_DOWNLOAD,
        // RESET_UPDATE_STATES and the stop token have no case, and their row counts go unused.
        @Override
        public void onUpdateComplete(int token, Object cookie, int result) {
            switch (token) {
                case QUERY_FOR_DOWNLOAD_COMPLETED:
                    onDownloadCancelled(result, cookie);
                    break;
                case UPDATE_WALLET_ITEM_FOR_LICENSE_COUNT:
                    onLicensesUpdated(result, (LicenseUpdate)cookie);
                    break;
                case UPDATE_WALLET_ITEM_FOR_INSTALL_RESULT:
                    onInstallResult(result, cookie);
                    break;
                case UPDATE_WALLET_ITEM_FOR_PACKAGE_ADDED:
                    onPackageAddedUpdated(result, (PackageAddition)cookie);
                    break;
                case UPDATE_WALLET_ITEM_FOR_PACKAGE_REMOVED:
                    onPackageRemovedUpdated(result, (PackageRemoval)cookie);
                    break;
            }
        }

        @Override
        public void onDeleteComplete(int token, Object cookie, int result) {
        }

        @Override
        public void onInsertComplete(int token, Object cookie, Uri uri) {
        }

        @Override
        public void onBulkInsertComplete(int token, Object cookie, int result) {
        }
    };

    /**
     * Watches the wallet URI and its descendants, and any change notified there tries to start
     * processing; while an item runs, the downloadInProgress flag turns these calls into no-ops.
     * The Handler delivers callbacks on the looper of the thread that creates the service.
     */
    private final ContentObserver contentObserver =  new ContentObserver(new Handler()) {
        @Override
        @TargetApi(16)
        public void onChange(boolean selfChange) {
            // Forwards to the two-argument form so both callbacks behave the same.
            this.onChange(selfChange, null);
        }
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            beginDownloadProcess();
        }
    };

    /**
     * Created in resendLast during onCreate; every provider query and update in this service goes
     * through it asynchronously.
     */
    private ContentQueryHandler queryHandler;
    /**
     * Created lazily on the first download start and then reused; released when a task is
     * cancelled or finishes, and in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;
    private NotificationManager notificationManager;
    /**
     * Callbacks from the running DownloadTask; all of them read downloadRequest, which
     * onNextItemQueried set before the task was created.
     */
    private final DownloadTask.DownloadTaskListener downloadListener = new DownloadTask.DownloadTaskListener() {
        // Keeps the CPU running with a partial wake lock for the length of the download. The
        // isHeld check stops a second acquire, which a reference-counted lock would need two
        // releases to undo.
        @Override
        public void onTaskStarted() {
            Logger.info("Download of %1$s started", downloadRequest.getExtra());

            PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);

            if (wakeLock == null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
            }

            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }

        // Reports progress three ways: a message to bound clients with the row id and percent, the
        // app component's per-item state and flag, and a determinate notification bar out of 100.
        // For example, 37 shows the bar at 37 of 100.
        @Override
        public void onTaskProgress(int percent) {
            long itemId = downloadRequest.getId();
            Logger.info("Download of %1$s is at %2$d", downloadRequest.getExtra(), percent);

            Bundle extras = new Bundle();
            extras.putLong(EXTRA_WALLET_ID, itemId);
            extras.putInt("progress", percent);
            sendMessage(MSG_PROGRESS_PERCENTAGE, extras);
            // Records IN_PROGRESS with the percent as flag; onTaskFinished later sets the flag to
            // 0 on failure or 100 on success.
            getAppComponent().applyStateAndFlag(itemId, ItemState.IN_PROGRESS, percent);

            notificationBuilder.setContentText(getString(R.string.downloadService_notification_install_download_inProgress)).setProgress(100, percent, false);
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }

        // Drops the task and request and clears the in-progress flag so the next queued row can be
        // picked up; this callback writes no row state.
        @Override
        public void onTaskCancelled() {
            Logger.info("Download of %1$s is canceled from DownloadTask", downloadRequest.getExtra());
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }

            downloadTask = null;
            downloadRequest = null;

            endDownloadProcess();
        }

        // Every outcome clears the stored remote URL and start date, so the next attempt for this
        // row finds no reusable URL in checkRemoteUriValidity and asks for a fresh delivery. A
        // failure maps the status to tracking, notification and dialog texts, sets the flag to 0
        // and ends the item as FAILED with its local file path cleared. Success sets the flag to
        // 100 and continues with the license step.
        @Override
        public void onTaskFinished(DownloadResult result) {

            DownloadStatus status = result.getStatus();

            Logger.info("Download of %1$s finished with result %2$s", downloadRequest.getExtra(), status);

            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }

            ContentValues values = new ContentValues();
            values.put("remoteFileUri", "");
            values.put("downloadStartDate", String.valueOf(0));
            // Issued before the status branch so the URL is cleared whatever the status.
            updateWalletItem(downloadRequest.getId(), values);

            if (status != DownloadStatus.OK) {
                int notificationMessage;
                int dialogMessage;
                switch (status) {
                    case ERROR_EXTERNAL_STORAGE_NOT_WRITABLE:
                        notificationMessage = R.string.downloadService_notification_install_download_failedExternalStorageNotWritable;
                        dialogMessage = R.string.downloadService_dialogMessage_install_failedExternalStorageNotWritable;
                        getAppDataStore().trackDeliveryExternalStorageNotWritable(downloadRequest);
                        break;
                    case ERROR_SOCKET_TIMEOUT:
                        notificationMessage = R.string.downloadService_notification_install_download_failedTimeout;
                        dialogMessage = R.string.downloadService_dialogMessage_install_failedTimeout;
                        getAppDataStore().trackDeliveryTimeout(downloadRequest);
                        break;
                    case ERROR_IO:
                        notificationMessage = R.string.downloadService_notification_install_download_failedIoError;
                        dialogMessage = R.string.downloadService_dialogMessage_install_failedIoError;
                        getAppDataStore().trackDeliveryIoError(downloadRequest);
                        break;
                    default:
                        notificationMessage = R.string.downloadService_notification_install_download_failedUnknown;
                        dialogMessage = R.string.downloadService_dialogMessage_install_failedUnknown;
                        getAppDataStore().trackDeliveryUnknownError(downloadRequest);
                        break;
                }
                getAppComponent().applyFlag(downloadRequest.getId(), 0);

                downloadTask = null;
                failWithNotification(ItemState.FAILED, false, true, notificationMessage);

                startActivity(ErrorDialogActivity.createIntent(DownloadService.this, dialogMessage));
            }
            else {
                getAppDataStore().trackDeliveryDownloaded(downloadRequest);
                getAppComponent().applyFlag(downloadRequest.getId(), 100);

                downloadTask = null;
                queryLicensesAfterDownload(result.getFile());
            }
        }
    };

    /**
     * True while one item is being processed; clearLast and endDownloadProcess read and write it
     * under lock, and it stops a second observer notification from starting a parallel download.
     */
    private boolean downloadInProgress;
    /**
     * The item being processed, or null between items; the download, delivery, license and install
     * callbacks all dereference it without a null check.
     */
    private WalletItem downloadRequest;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in startDownloadTask and cleared when the task finishes or is cancelled; stopDownload
     * and onDestroy cancel through this reference.
     */
    private DownloadTask downloadTask;
    private final Object lock = new Object();
    /**
     * Package name and APK file of the item being installed, set by installApk and read when the
     * install outcome arrives in dispatchMessage.
     */
    private String packageName;
    private File apkFile;

    /**
     * The sourceInfo key matches what dispatchMessage reads from the data of MSG_DOWNLOAD_STARTED
     * and MSG_DOWNLOAD_STOPPED.
     */
    public static Bundle createSourceBundle(String sourceInfo) {
        Bundle extras = new Bundle(1);
        extras.putString("sourceInfo", sourceInfo);
        return extras;
    }

    /**
     * Builds the same one-entry bundle as createSourceBundle.
     */
    public static Bundle createSourceInfoBundle(String sourceInfo) {
        Bundle extras = new Bundle(1);
        extras.putString("sourceInfo", sourceInfo);
        return extras;
    }

    /**
     * Data for a MSG_INSTALL_DOWNLOADED_APK message; the parcelled request lets dispatchMessage
     * rebuild downloadRequest, apkFile and packageName when they are null.
     */
    public static Bundle createInstallResultBundle(int resultCode, WalletItem downloadRequest) {
        Bundle extras = new Bundle();
        extras.putInt("installResult", resultCode);
        extras.putParcelable("downloadRequest", downloadRequest);
        return extras;
    }

    /**
     * An itemId of 0 is ignored by onStartCommand, which then returns START_STICKY_COMPATIBILITY
     * without acting.
     */
    public static Intent createStartIntent(Context context, long itemId, String sourceInfo) {
        Intent intent = createCommandIntent(context, COMMAND_START);
        intent.putExtra(EXTRA_WALLET_ID, itemId);
        intent.putExtra("sourceInfo", sourceInfo);
        return intent;
    }

    public static Intent createStopIntent(Context context, long itemId, String sourceInfo) {
        Intent intent = createCommandIntent(context, COMMAND_STOP);
        intent.putExtra(EXTRA_WALLET_ID, itemId);
        intent.putExtra("sourceInfo", sourceInfo);
        return intent;
    }

    /**
     * The command extra selects the branch in onStartCommand; an intent without it reads as 0 and
     * is rejected there.
     */
    private static Intent createCommandIntent(Context context, int command) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("command", command);
        return intent;
    }

    /**
     * Routes a package-added broadcast into the service; the name is later matched against the
     * wallet packageName column.
     */
    public static Intent createPackageAddedIntent(Context context, String packageName) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("command", COMMAND_PACKAGE_ADDED);
        intent.putExtra("packageName", packageName);
        return intent;
    }

    public static Intent createPackageRemovedIntent(Context context, String packageName) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("command", COMMAND_PACKAGE_REMOVED);
        intent.putExtra("packageName", packageName);
        return intent;
    }


    /**
     * Registers the observer before the query handler exists. This works because the observer's
     * Handler cannot deliver onChange until onCreate returns on the same thread.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);

        registerObserver();
        resendLast();
    }

    /**
     * Start and stop with a non-zero id return START_STICKY; a null intent, an id of 0 and the
     * package commands keep START_STICKY_COMPATIBILITY. A missing or unknown command throws
     * IllegalArgumentException.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = START_STICKY_COMPATIBILITY;
        if (intent != null) {
            int command = intent.getIntExtra("command", 0);

            switch (command) {
                case COMMAND_START: {
                    long itemId = intent.getLongExtra(EXTRA_WALLET_ID, 0L);
                    String sourceInfo = intent.getStringExtra("sourceInfo");
                    Logger.info(
                            "%1$s received COMMAND_START for %2$s",
                            this.getClass().getSimpleName(),
                            describeWalletItem(itemId, null, sourceInfo));
                    if (itemId != 0L) {
                        startDownload(itemId, sourceInfo);
                        result = START_STICKY;
                    }
                }
                break;
                case COMMAND_STOP: {
                    long itemId = intent.getLongExtra(EXTRA_WALLET_ID, 0L);
                    String sourceInfo = intent.getStringExtra("sourceInfo");
                    Logger.info("%1$s received COMMAND_STOP for %2$s", this.getClass().getSimpleName(), describeWalletItem(itemId, null, sourceInfo));
                    if (itemId != 0L) {
                        stopDownload(itemId, sourceInfo);
                        result = START_STICKY;
                    }
                }
                break;
                case COMMAND_PACKAGE_ADDED: {
                    String packageName = intent.getStringExtra("packageName");
                    Logger.info("%1$s received COMMAND_PACKAGE_ADDED for package %2$s", this.getClass().getSimpleName(), packageName);
                    if (packageName != null) {
                        onPackageAdded(packageName);
                    }
                }
                break;
                case COMMAND_PACKAGE_REMOVED: {
                    String packageName = intent.getStringExtra("packageName");
                    Logger.info("%1$s received COMMAND_PACKAGE_REMOVED for package %2$s", this.getClass().getSimpleName(), packageName);
                    if (packageName != null) {
                        onPackageRemoved(packageName);
                    }
                }
                break;
                default:
                    throw new IllegalArgumentException(String.format(Locale.US, "%1$s cannot process command %2$d",  this.getClass().getSimpleName(), command));
            }
        }
        return result;

    }

    /**
     * Cancels the notification and any running task and releases the wake lock; no row state is
     * changed here, so an active item stays IN_PROGRESS in the database.
     */
    @Override
    public void onDestroy() {
        unregisterObserver();

        notificationManager.cancel(NOTIFICATION_ID);

        if (downloadTask != null) {
            downloadTask.cancel(true /* mayInterruptIfRunning */);
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    /**
     * Handles messages from bound clients after the superclass has seen them: 1 and 2 register and
     * unregister the reply messenger, and the rest drive downloads and installs.
     */
    @Override
    public void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);

        switch (msg.what) {
            case 1:
                bindMessenger(msg.replyTo);
                break;
            case 2:
                unbindMessenger(msg.replyTo);
                break;
            case MSG_DOWNLOAD_STARTED:
                // msg.obj must be a boxed Long row id; the unboxing cast fails for anything else,
                // including null.
                startDownload((long) msg.obj, msg.getData().getString("sourceInfo"));
                break;
            case MSG_RESET_RUNNING_UPDATES:
                resetUpdateStates();
                break;
            case MSG_DOWNLOAD_STOPPED:
                stopDownload((long)msg.obj, msg.getData().getString("sourceInfo"));
                break;
            case MSG_INSTALL_DOWNLOADED_APK:
                // Fills only the fields that are null, so values from the running flow win over
                // the bundle; when downloadRequest is null, the later two fields come from the
                // parcelled request as well.
                Bundle extras = msg.getData();
                int resultCode = extras.getInt("installResult");
                if (downloadRequest == null) {
                    downloadRequest = extras.getParcelable("downloadRequest");
                }
                if (apkFile == null) {
                    apkFile = new File(downloadRequest.getLocalFileUri());
                }
                if (packageName == null) {
                    packageName = downloadRequest.getPackageName();
                }
                onInstallFinished(resultCode);
                break;
        }
    }

    /**
     * Only results tagged by DeliveryIntentService are handled; other results are ignored.
     */
    @Override
    public void onResult(int resultCode, Bundle resultData, String requestId) {
        if (DeliveryIntentService.TAG.equals(requestId)) {
            onDeliveryResponse(resultCode, resultData);
        }
    }

    /**
     * Builds the handler used for every provider call and points its callbacks at queryCallback;
     * it must run before the first query, which onCreate ensures.
     */
    private void resendLast() {
        queryHandler = new ContentQueryHandler(getContentResolver());
        queryHandler.setListener(queryCallback);
    }

    /**
     * Takes no lock itself; clearLast and endDownloadProcess call it while holding lock.
     */
    public void setDownloadInProgress(boolean value) {
        Logger.debug("DownloadService.mIsDownloadProcessInProgress: reset to %1$s", value);
        downloadInProgress = value;
    }

    /**
     * Test-and-set on the in-progress flag: returns true and sets the flag when it was clear, and
     * false when another item already holds it. Holding lock makes the check and the set one step.
     */
    private boolean clearLast() {
        boolean result = true;
        synchronized (lock) {
            if (!downloadInProgress) {
                setDownloadInProgress(true);
            }
            else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Clears the flag if it is set; a call when it is already clear only logs, so repeated end
     * calls from different paths have no further effect.
     */
    private void endDownloadProcess() {
        synchronized (lock) {
            if (!downloadInProgress) {
                Logger.info(
                        "DownloadService.mIsDownloadProcessInProgress: tried to unset but not yet set");
            }
            else {
                setDownloadInProgress(false);
            }
        }
    }

    private void startDownload(long itemId, String sourceInfo) {
        Logger.debug("Starting download for %1$s", describeWalletItem(itemId, null, sourceInfo));
        queryWalletItemForDownload(itemId, sourceInfo);
    }

    /**
     * The cookie carries the id and source text into onWalletItemQueried; the projection needs
     * only articleId for logging and state for the transition check.
     */
    private void queryWalletItemForDownload(long itemId, String sourceInfo) {
        Logger.debug(
                "Querying wallet item data before download for %1$s",
                describeWalletItem(itemId, null, sourceInfo));

        queryHandler.startQuery(
                QUERY_WALLET_ITEM_FOR_START_DOWNLOAD,
                new WalletQuery(itemId, sourceInfo),
                MyContentProvider.WALLET_CONTENT_URI,
                new String[]{
                        "articleId",
                        "state"},
                "_id = ?",
                new String[]{String.valueOf(itemId)},
                "_id ASC LIMIT 1");
    }

    /**
     * Queues the row: every accepted state ends with an update to IN_PROGRESS. NEW and UPDATE also
     * record installKind as INSTALL or UPDATE, while PAUSED and FAILED keep the installKind
     * already stored. IN_PROGRESS also calls beginDownloadProcess directly, since the row is
     * already queued; for the other states, processing is left to the wallet observer. A missing
     * row throws, and so does any other state, such as DONE.
     */
    private void onWalletItemQueried(Cursor cursor, Object cookie) {
        WalletQuery query = (WalletQuery)cookie;
        long walletId = query.walletId;
        String sourceInfo = query.sourceInfo;
        String itemDescription = describeWalletItem(walletId, null, sourceInfo);

        if (!cursor.moveToFirst()) {
            throw new IllegalArgumentException(String.format(
                    Locale.US,
                    "Querying data before starting download failed for %1$s: not found in database",
                    itemDescription));
        }

        long articleId = cursor.getLong(cursor.getColumnIndex("articleId"));
        // valueOf throws for a state string that is not an ItemState name, and for null.
        ItemState itemState = ItemState.valueOf(cursor.getString(cursor.getColumnIndex("state")));
        String itemDescription2 = describeWalletItem(walletId, articleId, sourceInfo);

        ContentValues singleContentValues = new ContentValues();
        singleContentValues.put("state", ItemState.IN_PROGRESS.toString());

        switch (itemState) {
            case NEW: {
                singleContentValues.put("installKind", InstallKind.INSTALL.toString());
                break;
            }
            case UPDATE: {
                singleContentValues.put("installKind", InstallKind.UPDATE.toString());
                break;
            }
            case IN_PROGRESS: {
                beginDownloadProcess();
                break;
            }
            case PAUSED: {
                break;
            }
            case FAILED: {
                break;
            }
            default: {
                String currentlyDownloadingDescription = describeCurrentItem();
                throw new IllegalArgumentException(String.format(Locale.US,
                        "Starting download failed for %1$s: WalletItemState %2$s is invalid. Process in progress: %3$s. Downloading: %4$s.",
                        itemDescription2, itemState, downloadInProgress, currentlyDownloadingDescription));
            }
        }

        queryHandler.startUpdate(
                UPDATE_FOR_START_STOP_DOWNLOAD,
                null,
                MyContentProvider.WALLET_CONTENT_URI,
                singleContentValues,
                "_id = ?",
                new String[]{String.valueOf(walletId)});
    }

    // Moves all items waiting for an update into the download queue
    private void resetUpdateStates() {
        // A single update with no cookie whose completion is not handled; the rows it queues are
        // left for the wallet observer.
        ContentValues singleContentValues = new ContentValues();
        singleContentValues.put("state", ItemState.IN_PROGRESS.toString());
        singleContentValues.put("installKind", InstallKind.UPDATE.toString());

        queryHandler.startUpdate(
                RESET_UPDATE_STATES,
                null,
                MyContentProvider.WALLET_CONTENT_URI,
                singleContentValues,
                "state = ?",
                new String[]{ItemState.UPDATE.toString()});
    }

    /**
     * Writes PAUSED for the row and removes the notification. The running task is cancelled only
     * when it is downloading this very row, so stopping a queued item leaves the current download
     * alone. The update completes under a token that onUpdateComplete does not handle.
     */
    private void stopDownload(long itemId, String sourceInfo) {
        Logger.debug("Stopping download for %1$s...", describeWalletItem(itemId, null, sourceInfo));

        notificationManager.cancel(NOTIFICATION_ID);

        ContentValues singledContentValues = new ContentValues();
        singledContentValues.put("state", ItemState.PAUSED.toString());
        queryHandler.startUpdate(
                QUERY_WALLET_ITEM_FOR_STOP_DOWNLOAD,
                null,
                MyContentProvider.WALLET_CONTENT_URI,
                singledContentValues,
                "_id = ?",
                new String[]{String.valueOf(itemId)});

        if (downloadTask != null && downloadTask.getRequest().getId() == itemId) {
            downloadTask.cancel(true /* mayInterruptIfRunning */);
        }
    }

    /**
     * notifyForDescendants is true, so changes to individual row URIs below the wallet URI also
     * reach the observer.
     */
    private void registerObserver() {
        getContentResolver().registerContentObserver(MyContentProvider.WALLET_CONTENT_URI, true, contentObserver);
    }

    private void unregisterObserver() {
        getContentResolver().unregisterContentObserver(contentObserver);
    }

    //  Query the next wallet item to download if no process is in progress.
    private void beginDownloadProcess() {
        Logger.verbose("DownloadService: download process initiating...");

        // A true result means this call claimed the flag and must drive the item to an end that
        // clears it; false means another item is already running, and this call does nothing.
        boolean neverSet = clearLast();

        if (!neverSet) {
            Logger.verbose("DownloadService: download process already in progress");
        }
        else {
            queryNextWalletItem();
        }
    }

    /**
     * Picks the oldest queued row: the lowest _id in IN_PROGRESS, limited to one through the sort
     * clause.
     */
    private void queryNextWalletItem() {
        Logger.verbose("Querying the next wallet item to download...");

        queryHandler.startQuery(
                QUERY_NEXT_WALLET_ITEM,
                null,
                MyContentProvider.WALLET_CONTENT_URI,
                new String[]{
                        "_id",
                        "articleId",
                        "name",
                        "publisher",
                        "packageName",
                        "localFileUri"},
                "state = ?",
                new String[] {ItemState.IN_PROGRESS.toString()},
                "_id ASC LIMIT 1");
    }

    /**
     * An empty result ends processing and clears the flag. Otherwise builds the WalletItem for the
     * row, with a null packageName or localFileUri when those columns are null. It stores the item
     * as downloadRequest, posts an indeterminate notification that opens the wallet screen, and
     * checks for a reusable download URL.
     */
    private void onNextItemQueried(Cursor cursor) {
        if (!cursor.moveToFirst()) {
            Logger.verbose("Queried the next wallet item to download: none");
            endDownloadProcess();
        }
        else {
            long walletId = cursor.getLong(cursor.getColumnIndex("_id"));
            long articleId = cursor.getLong(cursor.getColumnIndex("articleId"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String publisher = cursor.getString(cursor.getColumnIndex("publisher"));

            int packageNameIndex = cursor.getColumnIndexOrThrow("packageName");
            String packageName = null;
            if (!cursor.isNull(packageNameIndex)) {
                packageName = cursor.getString(packageNameIndex);
            }

            int localUriIndex = cursor.getColumnIndexOrThrow("localFileUri");
            String localFileUri = null;
            if (!cursor.isNull(localUriIndex)) {
                localFileUri = cursor.getString(localUriIndex);
            }

            String itemDescription = describeWalletItem(walletId, articleId, null);

            Logger.debug("Queried the next wallet item to download: %1$s", itemDescription);

            WalletItem request = new WalletItem();
            request.setId(walletId);
            // The request carries the article id as its timestamp (delivery, APK name, tracking).
            request.setTimestamp(articleId);
            request.setName(name);
            request.setPublisher(publisher);
            request.setPackageName(packageName);
            request.setLocalFileUri(localFileUri);
            request.setExtra(itemDescription);

            downloadRequest = request;

            Intent walletIntent = WalletActivity.createIntent(this, false);
            walletIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent for every item,
            // refreshing its extras each time.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    0,
                    walletIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.setSmallIcon(R.drawable.notification_small_icon)
                    .setColor(ContextCompat.getColor(this, R.color.notification_color))
                    .setContentTitle(request.getName())
                    .setContentText(getResources().getString(R.string.downloadService_notification_install_inProgress))
                    .setProgress(0, 0, true) // this creates an indeterminate progress bar
                    .setContentIntent(pendingIntent);

            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

            checkRemoteUriValidity();
        }
    }

    /**
     * A stored URL counts only if its downloadStartDate is newer than now minus the configured
     * timeout. For example, with a timeout of 3600000 and now at 10000000, the cutoff is 6400000.
     */
    private void checkRemoteUriValidity() {
        Logger.debug("Checking remote URI validity for %1$s...", downloadRequest.getExtra());

        long requestDate = System.currentTimeMillis()
                - getResources().getInteger(R.integer.delivery_remote_file_uri_timeout);

        queryHandler.startQuery(
                QUERY_WALLET_ITEM_REMOTE_URI,
                null,
                MyContentProvider.WALLET_CONTENT_URI,
                new String[]{"remoteFileUri"},
                "downloadStartDate > ? AND _id = ? ",
                new String[]{
                        String.valueOf(requestDate),
                        String.valueOf(downloadRequest.getId())
                },
                "_id ASC LIMIT 1");
    }

    /**
     * A missing row, a null column or an empty string all count as no URL; the request is then
     * marked as needing delivery and a new URL is requested. Otherwise the stored URL is reused
     * and the download starts at once. The cookie is unused.
     */
    private void onRemoteUriChecked(Cursor cursor, Object cookie) {
        boolean result = false;

        if (cursor.moveToFirst() && !cursor.isNull(cursor.getColumnIndex("remoteFileUri"))) {
            String remoteUri = cursor.getString(cursor.getColumnIndex("remoteFileUri"));

            if (!TextUtils.isEmpty(remoteUri)) {
                Logger.debug("Checked remote URI validity for %1$s: URL still valid", downloadRequest.getExtra());
                result = true;

                downloadRequest.setUrl(remoteUri);
                startDownloadTask();
            }
        }

        if (!result) {
            Logger.debug("Checked remote URI validity for %1$s: no valid URL", downloadRequest.getExtra());

            downloadRequest.setDeliveryRequested(true);

            requestDeliveryUrl();
        }
    }

    /**
     * The row id and the article id held in the timestamp identify the item; the answer comes back
     * through onResult under DeliveryIntentService.TAG.
     */
    private void requestDeliveryUrl() {
        Logger.debug("Requesting delivery URL for %1$s", downloadRequest.getExtra());

        Intent deliveryIntent = DeliveryIntentService.createIntent(
                this,
                downloadRequest.getId(),
                downloadRequest.getTimestamp(),
                downloadRequest);

        sendWithResultReceiver(deliveryIntent);
    }

    /**
     * Code 1 means the item cannot be delivered, RESULT_OK (-1) carries the URL, and every other
     * code is a request failure.
     */
    private void onDeliveryResponse(int resultCode, Bundle resultData) {
        switch (resultCode) {
            case 1: {
                onDeliveryUnavailable();
            }
            break;
            case android.app.Activity.RESULT_OK: {
                onDeliveryUrlReceived(resultData);
            }
            break;
            default: {
                onDeliveryRequestFailed(resultCode);
            }
            break;
        }
    }

    private void onDeliveryUnavailable() {
        getAppDataStore().trackDeliveryUserLost(downloadRequest);

        markInProgressAsFailed();
    }

    /**
     * Marks every row still IN_PROGRESS as FAILED, not just the current one, so the whole queue
     * stops. The token QUERY_FOR_DOWNLOAD_COMPLETED leads to onDownloadCancelled, which releases
     * the flag only after this update has completed.
     */
    private void markInProgressAsFailed() {
        ContentValues singleContentValues = new ContentValues();
        singleContentValues.put("state", ItemState.FAILED.toString());

        queryHandler.startUpdate(
                QUERY_FOR_DOWNLOAD_COMPLETED,
                null,
                MyContentProvider.WALLET_CONTENT_URI,
                singleContentValues,
                "state = ?",
                new String[]{String.valueOf(ItemState.IN_PROGRESS)});
    }

    /**
     * Ends the item without calling finishWalletItem because markInProgressAsFailed already wrote
     * the state; result and cookie are unused.
     */
    private void onDownloadCancelled(int result, Object cookie) {
        notificationManager.cancel(NOTIFICATION_ID);
        downloadRequest = null;

        endDownloadProcess();
    }

    /**
     * Codes 2, 3 and 4 each have their own tracking call, and only 4 has its own dialog text. The
     * row ends FAILED with installKind and the local file path kept.
     */
    private void onDeliveryRequestFailed(int resultCode) {
        int dialogMessage = R.string.downloadService_dialogMessage_install_failedUnknown;

        Logger.error("Failed to request delivery URL for %1$s", downloadRequest.getExtra());

        switch (resultCode) {
            case 2: {
                getAppDataStore().trackDeliveryNoValidLicense(downloadRequest);
            }
            break;
            case 3: {
                getAppDataStore().trackDeliveryNoArticle(downloadRequest);
            }
            break;
            case 4: {
                getAppDataStore().trackDeliveryNoSubscription(downloadRequest);

                dialogMessage = R.string.downloadService_dialogMessage_install_failedNoActiveUnlimitedSubscription;
            }
            break;
            default: {
                getAppDataStore().trackDeliveryUnknown(downloadRequest);
            }
            break;
        }

        failWithNotification(ItemState.FAILED, false, false, R.string.downloadService_notification_install_failed);

        startActivity(ErrorDialogActivity.createIntent(this, dialogMessage));
    }

    /**
     * A missing deliveryInfo throws. The URL is saved with the current time as downloadStartDate,
     * so a retry within the timeout window reuses it through checkRemoteUriValidity instead of
     * asking again.
     */
    private void onDeliveryUrlReceived(Bundle resultData) {
        DownloadInfo deliveryInfo = resultData.getParcelable("deliveryInfo");
        if (deliveryInfo == null) {
            throw AppUtils.newDidNotReturnException(DeliveryIntentService.TAG, "deliveryInfo");
        }

        String url = deliveryInfo.getDownloadUrl();
        Logger.debug("Succeeded to request delivery URL for %1$s: %2$s", downloadRequest.getExtra(), url);

        getAppDataStore().trackDeliveryUrlReturned(downloadRequest);

        ContentValues singledContentValues = new ContentValues();
        singledContentValues.put("remoteFileUri", url);
        singledContentValues.put("downloadStartDate", String.valueOf(System.currentTimeMillis()));
        updateWalletItem(downloadRequest.getId(), singledContentValues);

        downloadRequest.setUrl(url);
        startDownloadTask();
    }

    /**
     * Keeps a local path already stored for the row and builds one only when it is empty or null.
     */
    private void startDownloadTask() {
        Logger.debug("Downloading %1$s...", downloadRequest.getExtra());

        if (TextUtils.isEmpty(downloadRequest.getLocalFileUri())) {
            String result = buildApkPath();
            downloadRequest.setLocalFileUri(result);
        }

        downloadTask = new DownloadTask(downloadRequest, downloadListener);
        downloadTask.execute();
    }

    /**
     * Names the file after the article id, which the request carries as its timestamp. For
     * example, article 42 gives <external files dir>/42.apk.
     */
    private String buildApkPath() {
        File rootDirectory = getExternalFilesDir(null);
        File localFilePath = new File(rootDirectory, String.valueOf(downloadRequest.getTimestamp()) + ".apk");
        return localFilePath.getAbsolutePath();
    }

    /**
     * Runs after a successful download; the file travels as the query cookie, and the sort order
     * is left to the provider.
     */
    private void queryLicensesAfterDownload(File localFilePath) {
        Logger.debug("Querying wallet item data after download finished for %1$s...", downloadRequest.getExtra());

        queryHandler.startQuery(
                QUERY_WALLET_ITEM_FOR_LICENSES,
                new LicenseQuery(localFilePath),
                MyContentProvider.WALLET_CONTENT_URI,
                new String[]{"remainingLicenses"},
                "_id = ?",
                new String[]{String.valueOf(downloadRequest.getId())},
                null);
    }

    /**
     * A positive count is reduced by one and stored before installing, so 3 becomes 2. A count of
     * 0 or below, or no row at all, installs straight away without writing.
     */
    private void onLicensesQueried(Cursor cursor, LicenseQuery query) {
        Logger.debug("Queried wallet item data after download finished for %1$s.", downloadRequest.getExtra());

        if (cursor.moveToFirst()) {
            int remainingLicenses = cursor.getInt(cursor.getColumnIndex("remainingLicenses"));
            if (remainingLicenses > 0) {
                updateRemainingLicenses(remainingLicenses - 1, query.file);
            } else {
                installApk(query.file);
            }
        }
        else {
            installApk(query.file);
        }
    }

    private void updateRemainingLicenses(int remainingLicenses, File localFilePath) {
        Logger.info(
                "Setting remaining licenses of wallet item %1$d to %2$d...",
                downloadRequest.getId(),
                remainingLicenses);

        ContentValues singledContentValues = new ContentValues();
        singledContentValues.put("remainingLicenses", remainingLicenses);

        queryHandler.startUpdate(
                UPDATE_WALLET_ITEM_FOR_LICENSE_COUNT,
                new LicenseUpdate(localFilePath),
                MyContentProvider.WALLET_CONTENT_URI,
                singledContentValues,
                "_id = ?",
                new String[]{String.valueOf(downloadRequest.getId())});
    }

    /**
     * Installs whatever the update returned; a row count of 0 is only logged.
     */
    private void onLicensesUpdated(int result, LicenseUpdate cookie) {
        if (result > 0) {
            Logger.debug(
                    "Remaining licenses of wallet item %1$d has been successfully set.",
                    downloadRequest.getId());
        }
        else {
            Logger.debug(
                    "Failed do set remaining licenses of wallet item %1$d.",
                    downloadRequest.getId());
        }

        installApk(cookie.file);
    }

    /**
     * Records the file and package for the install outcome. The package name comes from the row
     * when present and otherwise from parsing the APK; if parsing fails, the file is deleted and
     * the item ends FAILED with its local path cleared. Otherwise the path and package are written
     * to the row before the hand-off.
     */
    private void installApk(File localFilePath) {
        this.apkFile = localFilePath;

        Logger.info("Installing %1$s at %2$s...", downloadRequest.getExtra(), apkFile);

        notificationBuilder.setContentText(getString(R.string.downloadService_notification_install_installing))
                .setProgress(0, 0, true);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

        this.packageName = downloadRequest.getPackageName();
        if (packageName == null) {
            PackageInfo installedInfo = getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
            if (installedInfo == null) {
                boolean result = apkFile.delete();
                Logger.error("Install %1$s failed: can't parse package %2$s, APK deleted %3$s", downloadRequest.getExtra(), apkFile, result);

                getAppDataStore().trackInstallParseFailed(downloadRequest);

                failWithNotification(ItemState.FAILED, false, true, R.string.downloadService_notification_install_failed);
                return;
            }

            this.packageName = installedInfo.packageName;
        }

        Logger.info("Package name for %1$s at %2$s is %3$s", downloadRequest.getExtra(), apkFile, packageName);

        updateWalletItemFiles();
    }

    /**
     * Completes under UPDATE_WALLET_ITEM_FOR_INSTALL_RESULT, so onInstallResult runs next.
     */
    private void updateWalletItemFiles() {
        ContentValues singledContentValues = new ContentValues();
        singledContentValues.put("localFileUri", apkFile.getAbsolutePath());
        singledContentValues.put("packageName", packageName);

        queryHandler.startUpdate(
                UPDATE_WALLET_ITEM_FOR_INSTALL_RESULT,
                null,
                MyContentProvider.WALLET_CONTENT_URI,
                singledContentValues,
                "_id = ?",
                new String[]{String.valueOf(downloadRequest.getId())});
    }

    /**
     * Continues only when exactly one row was updated; any other count ends the item FAILED with
     * its file path kept. The install outcome later arrives as MSG_INSTALL_DOWNLOADED_APK.
     */
    private void onInstallResult(int result, Object cookie) {
        if (result != 1) {
            getAppDataStore().trackInstallLocalFileFailed(downloadRequest);

            failWithNotification(ItemState.FAILED, false, false, R.string.downloadService_notification_install_failed);
        }
        else {
            PackageUtils.launchApp(this, downloadRequest);
        }
    }

    /**
     * Any code other than RESULT_OK counts as cancelled and goes through an installKind lookup
     * that restores the earlier state.
     */
    private void onInstallFinished(int resultCode) {
        Logger.info("Install finished for %1$s at %2$s, package name %3$s", downloadRequest.getExtra(), apkFile, packageName);

        if (resultCode != android.app.Activity.RESULT_OK) {
            queryInstallKindAfterCancel();
        }
        else {
            onInstallSucceeded();
        }
    }

    private void queryInstallKindAfterCancel() {
        Logger.debug("Querying wallet item data after install cancelled for %1$s...", downloadRequest.getExtra());

        queryHandler.startQuery(
                QUERY_WALLET_ITEM_FOR_INSTALL_CANCELLED,
                null,
                MyContentProvider.WALLET_CONTENT_URI,
                new String[]{"installKind"},
                "_id = ?",
                new String[]{String.valueOf(downloadRequest.getId())},
                "_id ASC LIMIT 1");
    }

    /**
     * Restores the state the row had before it was queued: installKind INSTALL or null gives NEW,
     * UPDATE gives UPDATE, and a missing row gives NEW. The item then ends with installKind
     * cleared and the local file path kept; any other InstallKind value throws.
     */
    private void onInstallKindQueried(Cursor cursor, Object cookie) {
        Logger.debug("Queried wallet item data after install cancelled for %1$s...", downloadRequest.getExtra());

        ItemState state;
        if (cursor.moveToFirst()) {
            String installKindString = cursor.getString(cursor.getColumnIndex("installKind"));
            if (installKindString == null) {
                installKindString = InstallKind.INSTALL.name();
            }
            InstallKind installKind = InstallKind.valueOf(installKindString);

            switch (installKind) {
                case INSTALL: {
                    state = ItemState.NEW;
                    break;
                }
                case UPDATE: {
                    state = ItemState.UPDATE;
                    break;
                }
                default: {
                    throw new IllegalArgumentException(String.format(Locale.US,
                            "Processing install cancelled failed for %1$s: InstallKind %2$s is invalid",
                            downloadRequest.getExtra(), installKind));
                }
            }
        }
        else {
            state = ItemState.NEW;
        }

        getAppDataStore().trackInstallCancelled(downloadRequest);

        failWithNotification(state, true, false, R.string.downloadService_notification_install_canceled);
    }

    /**
     * Shows the final message with the progress bar removed and auto-cancel on, then ends the
     * item; the two flags choose which columns are cleared.
     */
    private void failWithNotification(ItemState state, boolean resetInstallKind, boolean resetFileUri, int notificationMessage) {
        notificationBuilder.setContentText(getString(notificationMessage))
                .setProgress(0, 0, false)
                .setAutoCancel(true);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

        finishWalletItem(state, resetInstallKind, resetFileUri);
    }

    /**
     * Deletes the APK, with the outcome of the delete only logged, and ends the item DONE with
     * installKind and the local path cleared.
     */
    private void onInstallSucceeded() {
        boolean result = apkFile.delete();
        Logger.debug("APK of %1$s at %2$s was deleted %3$s on install screen result", downloadRequest.getExtra(), apkFile, result);

        notificationBuilder.setContentText(getString(R.string.downloadService_notification_install_succeeded))
                .setProgress(0, 0, false)
                .setAutoCancel(true);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

        getAppDataStore().trackInstallSucceeded(downloadRequest);

        finishWalletItem(ItemState.DONE, true, true);
    }

    /**
     * The id is read before downloadRequest is cleared. The flag is released before the final row
     * update is queued, so the next item can start while that update is still pending.
     */
    private void finishWalletItem(ItemState state, boolean resetInstallKind, boolean resetFileUri) {
        long itemId = downloadRequest.getId();

        getAppComponent().applyFlag(itemId, 0);

        downloadRequest = null;

        endDownloadProcess();

        ContentValues singledContentValues = new ContentValues();
        singledContentValues.put("state", state.toString());
        if (resetInstallKind) {
            // The String cast selects the put overload that writes the column as SQL NULL.
            singledContentValues.put("installKind", (String)null);
        }
        if (resetFileUri) {
            singledContentValues.put("localFileUri", (String)null);
        }

        updateWalletItem(itemId, singledContentValues);
    }

    /**
     * One-row write whose completion token has no case in onUpdateComplete.
     */
    private void updateWalletItem(long itemId, ContentValues singledContentValues) {
        queryHandler.startUpdate(
                UPDATE_WALLET_ITEM_FOR_UPDATING_STATE,
                null,
                MyContentProvider.WALLET_CONTENT_URI,
                singledContentValues,
                "_id = ?",
                new String[]{String.valueOf(itemId)});
    }

    private void onPackageAdded(String packageName) {
        queryPackage(packageName, QUERY_WALLET_ITEM_FOR_PACKAGE_ADDED);
    }

    private void onPackageRemoved(String packageName) {
        queryPackage(packageName, QUERY_WALLET_ITEM_FOR_PACKAGE_REMOVED);
    }

    /**
     * The package name itself is the cookie, and the token tells onPackageQueried whether this was
     * an addition or a removal; the provider's default order applies.
     */
    private void queryPackage(String packageName, int queryToken) {
        queryHandler.startQuery(
                queryToken,
                packageName,
                MyContentProvider.WALLET_CONTENT_URI,
                new String[]{
                        "_id",
                        "articleId",
                        "name",
                        "publisher",
                        "state",
                        "localFileUri"},
                "packageName = ?",
                new String[]{packageName},
                null);
    }

    /**
     * Only the first matching row is considered. An added package moves a non-DONE row to DONE,
     * and a removed package moves a DONE row back to NEW; the other combinations are only tracked,
     * and an unknown package is only logged.
     */
    private void onPackageQueried(int token, Cursor cursor, Object cookie) {
        String packageName = (String)cookie;

        if (cursor.moveToFirst()) {
            long walletId = cursor.getLong(cursor.getColumnIndex("_id"));
            long articleId = cursor.getLong(cursor.getColumnIndex("articleId"));
            String title = cursor.getString(cursor.getColumnIndex("name"));
            String publisher = cursor.getString(cursor.getColumnIndex("publisher"));
            ItemState state = ItemState.valueOf(cursor.getString(cursor.getColumnIndex("state")));

            String itemDescription = describeWalletItem(walletId, articleId, null);

            switch (token) {
                case QUERY_WALLET_ITEM_FOR_PACKAGE_ADDED: {
                    if (state == ItemState.DONE) {
                        Logger.debug("Added package %1$s is in database for %2$s, already in %3$s", packageName, itemDescription, state);
                        getAppDataStore().trackPackageAddedInstalled(articleId, title, publisher);
                    }
                    else {
                        getAppDataStore().trackPackageAddedNew(articleId, title, publisher);
                        String localFilePath = cursor.getString(cursor.getColumnIndex("localFileUri"));
                        markPackageAdded(walletId, packageName, localFilePath, articleId, title, publisher);
                    }
                }
                break;
                case QUERY_WALLET_ITEM_FOR_PACKAGE_REMOVED: {
                    if (state != ItemState.DONE) {
                        Logger.debug("Removed package %1$s is in database for %2$s, not %3$s but %4$s", packageName, itemDescription, ItemState.DONE, state);
                        getAppDataStore().trackPackageRemovedNotInstalled(articleId, title, publisher);
                    }
                    else {
                        getAppDataStore().trackPackageRemovedInstalled(articleId, title, publisher);
                        markPackageRemoved(walletId, packageName, articleId, title, publisher);
                    }
                }
                break;
            }
        }
        else {
            switch (token) {
                case QUERY_WALLET_ITEM_FOR_PACKAGE_ADDED: {
                    Logger.debug("Added package %1$s is not found in database", packageName);
                }
                break;
                case QUERY_WALLET_ITEM_FOR_PACKAGE_REMOVED: {
                    Logger.debug("Removed package %1$s is not found in database", packageName);
                }
                break;
            }
        }
    }

    /**
     * Passes the stored APK path in the cookie so onPackageAddedUpdated can delete the file once
     * the row update succeeds.
     */
    private void markPackageAdded(long walletId, String packageName, String localFilePath, long articleId, String title, String publisher) {
        ItemState newState = ItemState.DONE;

        Logger.debug("Setting package %1$s for %2$s to %3$s", packageName, describeWalletItem(walletId, articleId, null), newState);

        ContentValues singledContentValues = new ContentValues();
        singledContentValues.put("state", newState.toString());

        queryHandler.startUpdate(
                UPDATE_WALLET_ITEM_FOR_PACKAGE_ADDED,
                new PackageAddition(walletId, newState, packageName, localFilePath, articleId, title, publisher),
                MyContentProvider.WALLET_CONTENT_URI,
                singledContentValues,
                "_id = ?",
                new String[]{String.valueOf(walletId)});
    }

    /**
     * Success means exactly one row changed; the leftover APK is then deleted, and any Throwable
     * from the delete is logged instead of propagated.
     */
    private void onPackageAddedUpdated(int result, PackageAddition cookie) {
        String itemDescription = describeWalletItem(cookie.walletId, cookie.articleId,null);

        if (result != 1) {
            Logger.error("Failed to set package %1$s for %2$s to %3$s", cookie.packageName, itemDescription, cookie.state);
            getAppDataStore().trackPackageAddedDbFailed(cookie.articleId, cookie.name, cookie.publisher);
        }
        else {
            getAppDataStore().trackPackageAddedSucceeded(cookie.articleId, cookie.name, cookie.publisher);

            // A null path means no file was stored for the row, so nothing is deleted.
            if (cookie.localFilePath != null) {
                try {
                    boolean apkDeleted = (new File(cookie.localFilePath)).delete();
                    Logger.debug(
                            "APK of %1$s at %2$s was deleted %3$s on package added broadcast",
                            itemDescription,
                            cookie.localFilePath,
                            apkDeleted);
                }
                catch (Throwable e) {
                    Logger.debug(
                            e,
                            "Unknown error when deleting APK of %1$s at %2$s on package added broadcast",
                            itemDescription,
                            cookie.localFilePath);
                }
            }

            Logger.info("Set package %1$s for %2$s to %3$s", cookie.packageName, itemDescription, cookie.state);
        }
    }

    /**
     * NEW is a state that onWalletItemQueried accepts, so the item can be queued again after
     * removal.
     */
    private void markPackageRemoved(long walletId, String packageName, long articleId, String title, String publisher) {
        String itemDescription = describeWalletItem(walletId, articleId, null);
        ItemState newState = ItemState.NEW;

        Logger.debug("Setting package %1$s for %2$s to %3$s", packageName, itemDescription, newState);

        ContentValues singledContentValues = new ContentValues();
        singledContentValues.put("state", newState.toString());

        queryHandler.startUpdate(
                UPDATE_WALLET_ITEM_FOR_PACKAGE_REMOVED,
                new PackageRemoval(walletId, newState, packageName, articleId, title, publisher),
                MyContentProvider.WALLET_CONTENT_URI,
                singledContentValues,
                "_id = ?",
                new String[]{String.valueOf(walletId)});
    }

    /**
     * Like onPackageAddedUpdated, success requires exactly one changed row; nothing is deleted
     * here.
     */
    private void onPackageRemovedUpdated(int result, PackageRemoval cookie) {
        String itemDescription = describeWalletItem(cookie.walletId, cookie.articleId, null);

        if (result != 1) {
            Logger.error("Failed to set package %1$s for %2$s to %3$s", cookie.packageName, itemDescription, cookie.state);
            getAppDataStore().trackPackageRemovedDbFailed(cookie.articleId, cookie.name, cookie.publisher);
        }
        else {
            getAppDataStore().trackPackageRemovedSucceeded(cookie.articleId, cookie.name, cookie.publisher);
            Logger.info("Set package %1$s for %2$s to %3$s", cookie.packageName, itemDescription, cookie.state);
        }
    }

    /**
     * articleId is boxed so callers can pass null, which prints as the text null; for example, 7,
     * null and home give wallet item 7 (article null, source home).
     */
    private String describeWalletItem(long walletId, Long articleId, String sourceInfo) {
        return String.format(Locale.US, "wallet item %1$d (article %2$s, source %3$s)", walletId, articleId, sourceInfo);
    }

    /**
     * Reads downloadRequest once into a local and reports nothing when no item is active; used
     * only in the invalid-state error message.
     */
    private String describeCurrentItem() {
        String result;
        WalletItem currentItem = downloadRequest;
        if (currentItem == null) {
            result = "nothing";
        }
        else {
            result = describeWalletItem(currentItem.getId(), currentItem.getTimestamp(), null);
        }

        return result;
    }
}
