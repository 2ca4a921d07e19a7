/*
 * Relays the component picked in a system share chooser to in-app listeners as a local
 * "shareChosen" broadcast carrying the same extra.
 */
package com.quaravex.android.app.games.receivers;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Broadcast receiver that forwards the component chosen in a share chooser as a local broadcast.
 */
public class ShareChooserBroadcastReceiver extends BroadcastReceiver {
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public void onReceive(Context context, Intent intent) {
        // EXTRA_CHOSEN_COMPONENT belongs to API level 22, which the TargetApi annotation matches;
        // the component is copied unchanged into the local broadcast.
        ComponentName componentName = (ComponentName) intent.getExtras().get(Intent.EXTRA_CHOSEN_COMPONENT);
        Intent i = new Intent("shareChosen");

        i.putExtra(Intent.EXTRA_CHOSEN_COMPONENT, componentName);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }
}
