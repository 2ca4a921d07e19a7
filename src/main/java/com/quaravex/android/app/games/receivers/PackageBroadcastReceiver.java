package com.quaravex.android.app.games.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quaravex.android.app.games.services.DownloadService;
import com.quaravex.android.logging.Logger;

/**
 * Listens for package add and remove events, and decides which DownloadService intent to use.
 */
public class PackageBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("Package intent is %1$s.", intent);

        String packageName = extractPackageName(intent);

        // Other actions are ignored. When a package is replaced, the platform sends REMOVED and
        // then ADDED, so both branches run for an update too.
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            Logger.info("Installed packageName is %1$s.", packageName);
            context.startService(DownloadService.createPackageAddedIntent(context, packageName));
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            Logger.info("Uninstalled packageName is %1$s.", packageName);
            context.startService(DownloadService.createPackageRemovedIntent(context, packageName));
        }
    }

    /**
     * Extracts the packageName from an intent by cutting the scheme and its colon off the data string.
     *
     * @param intent Intent
     * @return String packageName of the changed app
     */
    private String extractPackageName(Intent intent) {
        Uri uri = intent.getData();
        // Skips the scheme plus its colon. For "package:com.example.game", "package" has length 7,
        // the start index is 8, and the result is "com.example.game". An intent without data
        // throws here.
        int startIndex = uri.getScheme().length() + 1;
        String dataString = uri.toString();
        String packageName = dataString.substring(startIndex);

        return packageName;
    }
}
