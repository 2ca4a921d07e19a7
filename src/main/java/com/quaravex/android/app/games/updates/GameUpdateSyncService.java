/*
 * Hands the sync framework the binder of one GameUpdatesSyncAdapter shared by the whole process.
 * onCreate builds the adapter once under a static lock, and onBind relies on onCreate having run
 * first.
 */
package com.quaravex.android.app.games.updates;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class GameUpdateSyncService extends Service {

    private static final Object syncAdapterLock = new Object();
    private static GameUpdatesSyncAdapter syncAdapter = null;

    public GameUpdateSyncService() {

    }

    @Override
    public void onCreate() {
        synchronized (syncAdapterLock) {
            if (syncAdapter == null) {
                syncAdapter = new GameUpdatesSyncAdapter(
                        getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
