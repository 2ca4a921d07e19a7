/*
 * Hands a downloaded APK to the installer and reports the outcome to DownloadService. onCreate
 * reads the WalletItem passed by createIntent, shows its local file URI and binds to
 * DownloadService. Once the service connects, installApk starts the install for that URI, so the
 * install begins only after the binding exists. The outcome arrives in onInstallActivityResult; it
 * is logged and sent back to the service as message 8, with a bundle built from the result code
 * and the request, and then the activity finishes.
 */
package com.quaravex.android.app.games.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import com.quaravex.android.app.games.services.DownloadService;
import com.quaravex.android.app.games.wallet.WalletItem;

import dz.ooredoo.android.app.store.R;

public class AppInstallerTrampolineActivity extends AbstractActivity {
    private WalletItem downloadRequest;

    /**
     * Create the intent for this activity
     */
    public static Intent createIntent(Context context, WalletItem downloadRequest) {

        Intent intent = new Intent(context, AppInstallerTrampolineActivity.class);
        intent.putExtra("downloadRequest", downloadRequest);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Required extra: onServiceConnected, onInstallActivityResult and createTrackingStateBundle all dereference
        // it without a null check.
        downloadRequest = getIntent().getParcelableExtra("downloadRequest");

        // The screen is tracked before the layout is set; the tracking bundle needs
        // downloadRequest, which has already been read on the line above.
        trackScreen();

        setContentView(R.layout.activity_app_installer_trampoline);

        ((TextView) findViewById(R.id.appInstallerTrampolineActivity_apkPath)).setText(downloadRequest.getLocalFileUri());
        bindToService(DownloadService.class);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);

        // The install uses the same local file URI that is shown on screen.
        installApk(downloadRequest.getLocalFileUri());
    }

    @Override
    protected void onInstallActivityResult(int installResultCode, Intent serviceData) {
        super.onInstallActivityResult(installResultCode, serviceData);

        logInstallResult(installResultCode, serviceData, downloadRequest.getPackageName());

        sendServiceMessage(8, null, DownloadService.createInstallResultBundle(installResultCode, downloadRequest));

        // The activity finishes as soon as the result has been handed to the service.
        finish();
    }

    @Override
    public String getAdobePageName() {
        return "Event App";
    }

    @Override
    public String getAnalyticsKey() {
        return "App installer trampoline";
    }

    @Override
    protected boolean usesAdobeTracking() {
        return false;
    }

    @Override
    protected Bundle createTrackingStateBundle() {
        Bundle bundle = super.createTrackingStateBundle();

        // Tracking info for the screen comes from the download request's timestamp, name and URL.
        getTracker().putItemParams(bundle, downloadRequest.getTimestamp(), downloadRequest.getName(), downloadRequest.getUrl());

        return bundle;
    }

    @Override
    public String getAnalyticsPath() {
        return null;
    }

    @Override
    public boolean usesAnalyticsTracking() {
        return false;
    }
}
