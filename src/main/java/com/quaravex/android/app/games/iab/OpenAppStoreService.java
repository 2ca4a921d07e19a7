package com.quaravex.android.app.games.iab;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.quaravex.android.logging.Logger;

import dz.ooredoo.android.app.store.R;

public class OpenAppStoreService extends Service {
    private org.a.a.a.a_2 billingStub = new org.a.a.a.a_2() {
        @Override
        public String a() {
            return "dz.ooredoo.android.app.store";
        }

        @Override
        public boolean a(String packageName) {
            return "dz.ooredoo.android.app.store".equals(getPackageManager().getInstallerPackageName(packageName));
        }

        @Override
        public boolean b(String packageName) {
            return true;
        }

        @Override
        public int c(String packageName) {
            try {
                return getPackageManager().getPackageInfo(packageName, 0).versionCode;
            }
            catch (PackageManager.NameNotFoundException exception) {
                Logger.warnRes(exception, R.string.openAppStoreService_getPackageVersion_packageNotFound, new Object[]{packageName});
                return -1;
            }
        }

        @Override
        public boolean c() {
            return false;
        }

        @Override
        public Intent b() {
            Intent intent = new Intent("dz.ooredoo.android.app.store.iab.BIND");
            intent.setPackage("dz.ooredoo.android.app.store");
            return intent;
        }

        @Override
        public Intent d(String packageName) {
            return null;
        }

        @Override
        public Intent e(String packageName) {
            return null;
        }

        @Override
        public Intent f(String packageName) {
            return null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return billingStub;
    }
}
