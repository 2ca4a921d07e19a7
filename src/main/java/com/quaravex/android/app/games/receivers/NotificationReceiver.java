/*
 * Posts a prebuilt notification carried in the broadcast intent, under the id also carried there.
 */
package com.quaravex.android.app.games.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {
    public static String notificationIdKey = "notificationId";
    public static String notificationKey = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra(notificationKey);
        // A missing id extra defaults to 0, and a later broadcast with the same id replaces the
        // notification already shown.
        int id = intent.getIntExtra(notificationIdKey, 0);
        notificationManager.notify(id, notification);
    }
}
