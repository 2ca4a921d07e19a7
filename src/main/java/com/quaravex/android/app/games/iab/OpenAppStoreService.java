/*
 * Exposes this store to OpenIAB (org.onepf.oms) clients as an IOpenAppstore binder: onBind hands
 * every caller the one stub held in billingStub, which answers store-discovery queries. Installer
 * checks and version lookups go through the PackageManager, billing is reported available for
 * every package, and clients are pointed at the billing service through an explicit bind intent.
 * Product, rate-it and same-developer page requests get no intent, and outside links are refused.
 */
package com.quaravex.android.app.games.iab;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.quaravex.android.logging.Logger;

import dz.ooredoo.android.app.store.R;

public class OpenAppStoreService extends Service {
    private org.onepf.oms.IOpenAppstore.Stub billingStub = new org.onepf.oms.IOpenAppstore.Stub() {
        @Override
        public String getAppstoreName() {
            return "dz.ooredoo.android.app.store";
        }

        @Override
        public boolean isPackageInstaller(String packageName) {
            // True only when the installer the PackageManager records for the package is this
            // store's package name; a null installer or another store's name gives false.
            return "dz.ooredoo.android.app.store".equals(getPackageManager().getInstallerPackageName(packageName));
        }

        @Override
        public boolean isBillingAvailable(String packageName) {
            return true;
        }

        @Override
        public int getPackageVersion(String packageName) {
            try {
                // Flag 0 asks for no extra package data, since only versionCode is read.
                return getPackageManager().getPackageInfo(packageName, 0).versionCode;
            }
            catch (PackageManager.NameNotFoundException exception) {
                Logger.warnRes(exception, R.string.openAppStoreService_getPackageVersion_packageNotFound, new Object[]{packageName});
                // -1 marks a package that is not installed, after a warning naming it is logged.
                return -1;
            }
        }

        @Override
        public boolean areOutsideLinksAllowed() {
            return false;
        }

        @Override
        public Intent getBillingServiceIntent() {
            // setPackage limits the intent to this store's package, so only a service there can
            // answer the BIND action.
            Intent intent = new Intent("dz.ooredoo.android.app.store.iab.BIND");
            intent.setPackage("dz.ooredoo.android.app.store");
            return intent;
        }

        // This and the next two page requests return null, so a client gets no intent to launch
        // for them.
        @Override
        public Intent getProductPageIntent(String packageName) {
            return null;
        }

        @Override
        public Intent getRateItPageIntent(String packageName) {
            return null;
        }

        @Override
        public Intent getSameDeveloperPageIntent(String packageName) {
            return null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return billingStub;
    }
}
