/*
 * Allows one update check per boot, triggered by the first connectivity broadcast that finds a
 * connection. On boot it clears the stored offered flag and records 21 as the first-version value
 * if none is stored. On a connectivity change it checks the connection, the flag and that recorded
 * value before setting the flag and calling checkForUpdates.
 */
package com.quaravex.android.app.games.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.utils.AppPreferences;
import com.quaravex.android.app.games.utils.network.NetworkUtils;
import com.quaravex.android.logging.Logger;

/**
 * Starts an update check once a connection is available, but only while the first version
 * installed on the device is running and no update has been offered yet.
 */
public class AutoUpdateCheckStarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.info("%1$s received %2$s broadcast.", getClass().getSimpleName(), action);

        boolean hasConnection = NetworkUtils.isConnected(context);
        AppPreferences preferences = MyApplication.getInstance().getSettings();
        // This is read before the boot branch runs, so on the boot broadcast that first stores the
        // value, this local is still false.
        boolean firstVersionOnDevice = preferences.hasFirstVersionOnDevice();

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            if (preferences.hasBootCompletedAndConnectivityChanged()) {
                Logger.debug("Removing isAutoUpdateAlreadyOffered shared preference.");
                preferences.clearBootCompletedAndConnectivityChanged();
            }
            if (!firstVersionOnDevice) {
                int versionCode = 21;
                Logger.info("Setting firstVersionOnDevice shared preference, app version: %1$s (%2$d).", "1.0.0", versionCode);
                preferences.setFirstVersionOnDevice(versionCode);
            }
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            if (!hasConnection) {
                Logger.debug("Not checking for update on startup, no WiFi or GSM connection.");
                return;
            }

            // The flag is set just before checkForUpdates, so later connectivity broadcasts in the
            // same boot return here until the next boot clears it.
            if (preferences.isBootCompletedAndConnectivityChanged()) {
                Logger.debug("Not checking for update on startup, already offered.");
                return;
            }

            boolean isFirstVersion = false;
            if (firstVersionOnDevice) {
                int firstVersionCode = MyApplication.getInstance().getSettings().getFirstVersionOnDevice();
                // Only a recorded value of 21, the same constant the boot branch stores, permits
                // the check; any other stored value, or none, returns below.
                if (firstVersionCode == 21) {
                    isFirstVersion = true;
                }
            }

            if (!isFirstVersion) {
                Logger.info("Not checking for update on startup, not first version, app version: %1$s (%2$d).", "1.0.0", 21);
                return;
            }

            MyApplication.getInstance().getSettings().setBootCompletedAndConnectivityChanged(true);
            MyApplication.getInstance().checkForUpdates();
        }
    }
}
