/*
 * Schedules a single teaser notification through AlarmManager and cancels it again. scheduleTeaser
 * builds a notification that opens MainActivity and packs it into a broadcast for
 * NotificationReceiver, set to fire after the given delay. cancelTeaser looks up that same
 * broadcast PendingIntent and removes its alarm.
 */
package com.quaravex.android.app.games.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.quaravex.android.app.games.activities.MainActivity;
import com.quaravex.android.app.games.receivers.NotificationReceiver;

import dz.ooredoo.android.app.store.R;

/**
 * Schedules and cancels the teaser notification.
 */
public class TeaserNotificationScheduler {

    private Context context;

    public TeaserNotificationScheduler(Context context) {
        this.context = context;
    }

    private void scheduleNotification(Notification notification, long delayInMillis) {
        Intent notificationIntent = new Intent(context, NotificationReceiver.class);
        notificationIntent.putExtra(NotificationReceiver.notificationIdKey, 1);
        notificationIntent.putExtra(NotificationReceiver.notificationKey, notification);
        // Request code 1 with FLAG_CANCEL_CURRENT discards any earlier pending broadcast, so
        // scheduling again replaces the previous teaser instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long futureInMillis = System.currentTimeMillis() + delayInMillis;
        // RTC_WAKEUP uses wall-clock time and wakes the device. The delay is added to the current
        // time, so a delay of 60000 fires about one minute from now.
        alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
    }

    public void scheduleTeaser(long delayInMillis) {
        final Notification notification = buildTeaserNotification();
        scheduleNotification(notification, delayInMillis);
    }

    public Notification buildTeaserNotification() {

        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification_small_icon)
                .setContentTitle(context.getString(R.string.teaser_push_notificationTitle))
                .setContentText(context.getString(R.string.teaser_push_notificationText))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        return builder.build();
    }

    public void cancelTeaser() {
        Intent notificationIntent = new Intent(context, NotificationReceiver.class);
        if (notificationIntent != null) {
            // FLAG_NO_CREATE only looks up an existing PendingIntent and returns null when none
            // matches. Extras are ignored when matching, so an intent with the same receiver and
            // request code finds the scheduled one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, notificationIntent, PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent != null) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
            }
        }
    }
}
